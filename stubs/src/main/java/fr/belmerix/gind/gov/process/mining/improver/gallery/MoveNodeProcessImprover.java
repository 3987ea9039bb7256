/* Stand-in for the "move nodes improver": plans the move task that takes an actor from its place to the place of a task. */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.UUID;

public class MoveNodeProcessImprover {

    public static final String NAME = "move nodes improver";

    /** Speed of an actor without a "speed" property (km/h): walking. */
    private static final double DEFAULT_SPEED_KMH = 5d;

    /**
     * The move task of the actor to the task's place (else to the first placed asset impacted by the task's objective), or null when
     * the actor is already there (less than a meter away). Its duration (seconds) follows the actor's "speed" property (km/h).
     */
    public Task planMoveTo(Actor<?> actor, Task task, GJaxbNode project, String collaborationName, String knowledgeSpaceName,
            UsecaseModelManager usecaseModelManager) throws Exception {
        GJaxbPointType from = place(actor.getModel());
        if (from == null) {
            throw new Exception(actor.getName() + " has no known place");
        }
        GJaxbPointType to = place(task.getModel());
        if (to == null && task.getObjectivePlans() != null && task.getObjectivePlans().getObjective() != null) {
            for (AbstractNodeModel<?> asset : task.getObjectivePlans().getObjective().getAssetsOrRolesImpactedByProblem().keySet()) {
                if ((to = place(asset.getModel())) != null) {
                    break;
                }
            }
        }
        if (to == null) {
            throw new Exception("« " + task.getName() + " » has no known place");
        }
        double meters = distance(from, to);
        if (meters < 1d) {
            return null;
        }
        GJaxbProperty speed = GenericModelHelper.findProperty("speed", actor.getModel().getProperty());
        double kmh = DEFAULT_SPEED_KMH;
        try {
            kmh = speed != null && speed.getValue() != null && Double.parseDouble(speed.getValue()) > 0 ? Double.parseDouble(speed.getValue()) : kmh;
        } catch (NumberFormatException e) {
            // default speed
        }
        String actorId = Neo4JId.cleanId(actor.getId());
        GJaxbNode move = new GJaxbNode();
        move.setId("node_task_move_" + UUID.randomUUID());
        move.setType(GenericModelHelper.collab("Task"));
        move.getProperty().add(GenericModelHelper.createProperty("name", "Move of " + actor.getName() + " to " + task.getName()));
        move.getProperty().add(GenericModelHelper.createProperty("duration", String.valueOf(Math.round(meters / (kmh / 3.6d)))));
        move.getProperty().add(GenericModelHelper.createProperty("distance", String.valueOf(Math.round(meters))));
        move.setBrokenEdges(new GJaxbNode.BrokenEdges());
        move.getBrokenEdges().getBrokenEdge().add(broken(move.getId(), "Created_By", "node_function_move_" + actorId));
        move.getBrokenEdges().getBrokenEdge().add(broken(move.getId(), "Assigned_To", actorId));
        move.setGeolocation(new GJaxbNode.Geolocation());
        GJaxbNode.Geolocation.ItemView view = new GJaxbNode.Geolocation.ItemView();
        view.setPoint(to);
        move.getGeolocation().getItemView().add(view);
        return new Task(move, task.getProcess(), usecaseModelManager);
    }

    private static GJaxbNode.BrokenEdges.BrokenEdge broken(String sourceId, String type, String targetId) {
        GJaxbNode.BrokenEdges.BrokenEdge b = new GJaxbNode.BrokenEdges.BrokenEdge();
        b.setEdge(new GJaxbEdge());
        b.getEdge().setId("edge_" + UUID.randomUUID());
        b.getEdge().setType(GenericModelHelper.collab(type));
        b.setSourceId(sourceId);
        b.setTargetId(targetId);
        return b;
    }

    private static GJaxbPointType place(GJaxbNode node) {
        if (node == null || !node.isSetGeolocation() || node.getGeolocation().getItemView().isEmpty()) {
            return null;
        }
        GJaxbNode.Geolocation.ItemView view = node.getGeolocation().getItemView().get(0);
        GJaxbPointType p = view.isSetPoint() ? view.getPoint() : view.isSetCircle() ? view.getCircle().getCenter() : null;
        return p != null && p.isSetLatitude() && p.isSetLongitude() ? p : null;
    }

    private static double distance(GJaxbPointType a, GJaxbPointType b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000d * 2 * Math.asin(Math.sqrt(h));
    }
}
