/* Stand-in for the deduction service (no deduction engine is rebuilt): each request is answered, on its callback address, with one
   solution built from the request's own generator and input data. */
package fr.belmerix.gind.gov.deduction.client;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.gov.deduction.DeduceFault;
import fr.belmerix.gind.gov.deduction.Deduction;
import fr.belmerix.gind.gov.deduction.DeductionCallBack;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceASync;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceASyncResponse;
import fr.belmerix.gind.gov.deduction.GJaxbDeductionASyncCallBackResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.report.GJaxbDeductionProgress;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeductionClient implements Deduction {

    private static final Logger LOG = LoggerFactory.getLogger(DeductionClient.class);

    private static final DeductionClient INSTANCE = new DeductionClient();

    // "collaboration|knowledge space" -> number of solutions deduced there
    private final Map<String, AtomicInteger> deduced = new ConcurrentHashMap<String, AtomicInteger>();

    public static Deduction createClient(String address) {
        return INSTANCE;
    }

    @Override
    public GJaxbDeduceASyncResponse deduceASync(GJaxbDeduceASync request) throws DeduceFault {
        if (request.getProcessGeneratorInstance() == null) {
            throw new DeduceFault("No process generator instance in the deduction request", null);
        }
        GJaxbDeduceASyncResponse res = new GJaxbDeduceASyncResponse();
        res.setDeductionId("deduction_" + UUID.randomUUID());
        GJaxbDeductionProgress progress = deduce(request);
        CompletableFuture.runAsync(() -> callBack(request.getCallBackAddress(), progress));
        return res;
    }

    private GJaxbDeductionProgress deduce(GJaxbDeduceASync request) {
        GJaxbDeductionProgress progress = new GJaxbDeductionProgress();
        progress.setCollaborationName(request.getCurrentCollaborationName());
        progress.setKnowledgeSpaceName(request.getCurrentKnowledgeSpaceName());
        String solutionName = null;
        GJaxbNode solution = new GJaxbNode();
        solution.setId("solution_" + UUID.randomUUID());
        solution.setType(GenericModelHelper.collab("Solution"));
        if (request.getInputDeductionData() != null) {
            for (GJaxbProperty p : request.getInputDeductionData().getProperty()) {
                if ("prospective".equals(p.getName())) {
                    progress.setProspective(Boolean.valueOf(p.getValue()));
                } else if ("projectionSpaceId".equals(p.getName())) {
                    progress.setProjectionSpaceId(p.getValue());
                } else if ("solutionName".equals(p.getName())) {
                    solutionName = p.getValue();
                } else {
                    solution.getProperty().add(GenericModelHelper.createProperty(p.getName(), p.getValue()));
                }
            }
        }
        String generator = request.getProcessGeneratorInstance().getName() != null ? request.getProcessGeneratorInstance().getName() : "deduction";
        if (solutionName == null || solutionName.isBlank()) {
            int n = deduced.computeIfAbsent(request.getCurrentCollaborationName() + "|" + request.getCurrentKnowledgeSpaceName(), k -> new AtomicInteger())
                    .incrementAndGet();
            solutionName = generator + " solution " + n;
        }
        solution.getProperty().add(GenericModelHelper.createProperty("name", solutionName));
        GJaxbDeductionReport report = new GJaxbDeductionReport();
        report.setSolutionName(solutionName);
        report.setGenericModel(new GJaxbGenericModel());
        report.getGenericModel().getNode().add(solution);
        report.setDeductionAnalyticReport(new GJaxbDeductionReport.DeductionAnalyticReport());
        GJaxbDeductionReport.DeductionAnalyticReport.ReportMessage message = new GJaxbDeductionReport.DeductionAnalyticReport.ReportMessage();
        message.setContent("Solution deduced by " + generator + (request.getDeductionMode() != null ? " (" + request.getDeductionMode().value() + ")" : "")
                + " from " + (solution.getProperty().size() - 1) + " input data");
        report.getDeductionAnalyticReport().getReportMessage().add(message);
        progress.setDeductionReport(report);
        return progress;
    }

    private void callBack(String address, GJaxbDeductionProgress progress) {
        Object callBack = LocalRegistry.getInstance().findNotifierByAddress(address);
        if (!(callBack instanceof DeductionCallBack cb)) {
            LOG.warn("No deduction callback published at {}", address);
            return;
        }
        try {
            GJaxbDeductionASyncCallBackResponse response = new GJaxbDeductionASyncCallBackResponse();
            response.setDeductionProgress(progress);
            cb.deductionASyncCallBackResponse(response);
        } catch (Exception e) {
            LOG.warn("The deduction callback at {} failed: {}", address, e.getMessage(), e);
        }
    }
}
