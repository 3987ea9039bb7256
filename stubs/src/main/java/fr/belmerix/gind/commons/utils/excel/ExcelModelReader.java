/* Stand-in for the Excel reader of generic models (Apache POI is not on the classpath): reads a SpreadsheetML (.xlsx) workbook by hand.
   Each sheet gives the nodes of one type (first row: column names; #id and #type columns, else the type is the concept named like the sheet),
   and a sheet "edges" gives edges (#id, #type, #source, #target), as ExcelModelWriter writes them. */
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcelModelReader {

    private final GJaxbEffectiveMetaModel[] metaModels;

    public ExcelModelReader(GJaxbEffectiveMetaModel[] metaModels) {
        this.metaModels = metaModels;
    }

    /** One generic model per sheet of nodes, by sheet name, then the model "edges": the edges between nodes read. */
    public Map<String, GJaxbGenericModel> read(InputStream is) throws Exception {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(is)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                parts.put(e.getName(), zip.readAllBytes());
            }
        }
        if (!parts.containsKey("xl/workbook.xml")) {
            throw new Exception("Not an .xlsx workbook");
        }
        Map<String, String> targets = new HashMap<String, String>();
        for (Element rel : elements(parse(parts.get("xl/_rels/workbook.xml.rels")), "Relationship")) {
            String t = rel.getAttribute("Target");
            targets.put(rel.getAttribute("Id"), t.startsWith("/") ? t.substring(1) : "xl/" + t);
        }
        List<String> shared = new ArrayList<String>();
        if (parts.containsKey("xl/sharedStrings.xml")) {
            elements(parse(parts.get("xl/sharedStrings.xml")), "si").forEach(si -> shared.add(text(si)));
        }
        Map<String, GJaxbGenericModel> models = new LinkedHashMap<String, GJaxbGenericModel>();
        Map<String, GJaxbNode> nodes = new HashMap<String, GJaxbNode>();
        List<List<String>> edgeRows = null;
        for (Element sheet : elements(parse(parts.get("xl/workbook.xml")), "sheet")) {
            String name = sheet.getAttribute("name");
            byte[] xml = parts.get(targets.get(sheet.getAttributeNS(ExcelModelWriter.REL_NS, "id")));
            List<List<String>> rows = xml == null ? List.of() : rows(parse(xml), shared);
            if (name.equals("edges")) {
                edgeRows = rows;
            } else if (rows.size() > 1) {
                GJaxbGenericModel model = new GJaxbGenericModel();
                QName sheetType = typeOfSheet(name);
                for (List<String> row : rows.subList(1, rows.size())) {
                    GJaxbNode node = new GJaxbNode();
                    Map<String, String> v = fill(rows.get(0), row, node.getProperty());
                    node.setId(v.get("#id"));
                    node.setType(v.get("#type") == null ? sheetType : QName.valueOf(v.get("#type")));
                    if (node.getId() == null && node.getProperty().isEmpty()) {
                        continue;
                    }
                    if (node.getId() == null) {
                        node.setId("node_" + UUID.randomUUID());
                    }
                    nodes.put(node.getId(), node);
                    model.getNode().add(node);
                }
                models.put(name, model);
            }
        }
        if (edgeRows != null && edgeRows.size() > 1) {
            GJaxbGenericModel model = new GJaxbGenericModel();
            for (List<String> row : edgeRows.subList(1, edgeRows.size())) {
                GJaxbEdge edge = new GJaxbEdge();
                Map<String, String> v = fill(edgeRows.get(0), row, edge.getProperty());
                edge.setId(v.get("#id") == null ? "edge_" + UUID.randomUUID() : v.get("#id"));
                edge.setType(v.get("#type") == null ? null : QName.valueOf(v.get("#type")));
                edge.setSource(v.get("#source") == null ? null : nodes.get(v.get("#source")));
                edge.setTarget(v.get("#target") == null ? null : nodes.get(v.get("#target")));
                if (edge.getSource() != null && edge.getTarget() != null) {
                    model.getEdge().add(edge);
                }
            }
            models.put("edges", model);
        }
        return models;
    }

    /** Puts the non-empty cells of a row in properties, except the #columns, which it returns. */
    private static Map<String, String> fill(List<String> header, List<String> row, List<GJaxbProperty> props) {
        Map<String, String> fixed = new HashMap<String, String>();
        for (int c = 0; c < header.size() && c < row.size(); c++) {
            String col = header.get(c);
            String v = row.get(c);
            if (col == null || col.isEmpty() || v == null || v.isEmpty()) {
                continue;
            }
            if (col.startsWith("#")) {
                fixed.put(col, v);
            } else {
                GJaxbProperty p = new GJaxbProperty();
                p.setName(col);
                p.setValue(v);
                props.add(p);
            }
        }
        return fixed;
    }

    /** The concept whose type's local name is the sheet name, or a type of that name. */
    private QName typeOfSheet(String sheet) {
        for (GJaxbEffectiveMetaModel mm : metaModels) {
            for (GJaxbEffectiveConceptType concept : mm.getEffectiveConcept()) {
                if (concept.getType() != null && concept.getType().getLocalPart().equals(sheet)) {
                    return concept.getType();
                }
            }
        }
        return new QName(sheet);
    }

    /** The cells of each row by column (shared strings, inline strings and raw values). */
    private static List<List<String>> rows(Document sheet, List<String> shared) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Element row : elements(sheet, "row")) {
            List<String> cells = new ArrayList<String>();
            NodeList cs = row.getElementsByTagNameNS("*", "c");
            for (int i = 0; i < cs.getLength(); i++) {
                Element c = (Element) cs.item(i);
                int col = cells.size();
                String ref = c.getAttribute("r").replaceAll("[0-9]", "");
                if (!ref.isEmpty()) {
                    col = 0;
                    for (char ch : ref.toCharArray()) {
                        col = col * 26 + (ch - 'A' + 1);
                    }
                    col--;
                }
                NodeList v = c.getElementsByTagNameNS("*", "v");
                String value = c.getAttribute("t").equals("inlineStr") ? text(c) : v.getLength() == 0 ? null : v.item(0).getTextContent();
                if (value != null && c.getAttribute("t").equals("s")) {
                    value = shared.get(Integer.parseInt(value.trim()));
                }
                while (cells.size() <= col) {
                    cells.add(null);
                }
                cells.set(col, value);
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The text of the <t> elements under an element (rich text runs are joined). */
    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        elements(e, "t").forEach(t -> sb.append(t.getTextContent()));
        return sb.toString();
    }

    private static List<Element> elements(Object parent, String localName) {
        NodeList list = parent instanceof Document d ? d.getElementsByTagNameNS("*", localName) : ((Element) parent).getElementsByTagNameNS("*", localName);
        List<Element> res = new ArrayList<Element>();
        for (int i = 0; i < list.getLength(); i++) {
            res.add((Element) list.item(i));
        }
        return res;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultNSInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
