/* Stand-in for the Excel writer of generic models (Apache POI is not on the classpath): writes a minimal SpreadsheetML (.xlsx) workbook by hand,
   one sheet per node type (columns #id, #type, then the type's meta-properties and any other property) and a sheet "edges" (#id, #type, #source, #target, properties). */
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModelPropertyType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

public class ExcelModelWriter {

    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private static final String PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

    private final GJaxbEffectiveMetaModel[] metaModels;

    public ExcelModelWriter(GJaxbEffectiveMetaModel[] metaModels) {
        this.metaModels = metaModels;
    }

    public ByteArrayOutputStream writeInByteArray(GJaxbGenericModel[] models) throws Exception {
        Map<QName, List<GJaxbNode>> nodesByType = new LinkedHashMap<QName, List<GJaxbNode>>();
        List<GJaxbEdge> edges = new ArrayList<GJaxbEdge>();
        for (GJaxbGenericModel model : models) {
            if (model != null) {
                model.getNode().forEach(n -> nodesByType.computeIfAbsent(n.getType() == null ? new QName("node") : n.getType(), t -> new ArrayList<GJaxbNode>()).add(n));
                edges.addAll(model.getEdge());
            }
        }
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        for (Map.Entry<QName, List<GJaxbNode>> e : nodesByType.entrySet()) {
            Set<String> columns = new LinkedHashSet<String>(List.of("#id", "#type"));
            for (GJaxbEffectiveMetaModel mm : metaModels) {
                for (GJaxbEffectiveConceptType concept : mm.getEffectiveConcept()) {
                    if (e.getKey().equals(concept.getType())) {
                        concept.getMetaProperty().stream().map(GJaxbMetaModelPropertyType::getName).forEach(columns::add);
                    }
                }
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            for (GJaxbNode n : e.getValue()) {
                rows.add(row(columns, n.getId(), e.getKey().toString(), n.getProperty(), null, null));
            }
            rows.add(0, new ArrayList<String>(columns));
            String name = e.getKey().getLocalPart().replaceAll("[\\[\\]:*?/\\\\]", "_");
            name = name.isEmpty() || name.equals("edges") ? "_" + name : name;
            String base = name.substring(0, Math.min(name.length(), 28));
            name = name.substring(0, Math.min(name.length(), 31));
            for (int i = 2; sheets.containsKey(name); i++) {
                name = base + "_" + i;
            }
            sheets.put(name, rows);
        }
        Set<String> columns = new LinkedHashSet<String>(List.of("#id", "#type", "#source", "#target"));
        List<List<String>> rows = new ArrayList<List<String>>();
        for (GJaxbEdge edge : edges) {
            rows.add(row(columns, edge.getId(), edge.getType() == null ? null : edge.getType().toString(), edge.getProperty(),
                    edge.getSource() == null ? null : edge.getSource().getId(), edge.getTarget() == null ? null : edge.getTarget().getId()));
        }
        rows.add(0, new ArrayList<String>(columns));
        sheets.put("edges", rows);
        return zip(sheets);
    }

    /** A row in the order of the columns, adding a column for each property not yet there. */
    private static List<String> row(Set<String> columns, String id, String type, List<GJaxbProperty> props, String source, String target) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("#id", id);
        values.put("#type", type);
        values.put("#source", source);
        values.put("#target", target);
        for (GJaxbProperty p : props) {
            if (!values.containsKey(p.getName())) {
                columns.add(p.getName());
                values.put(p.getName(), p.getValue());
            }
        }
        List<String> row = new ArrayList<String>();
        columns.forEach(c -> row.add(values.get(c)));
        return row;
    }

    private static ByteArrayOutputStream zip(Map<String, List<List<String>>> sheets) throws Exception {
        StringBuilder types = new StringBuilder(XML + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>");
        StringBuilder workbook = new StringBuilder(XML + "<workbook xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\"><sheets>");
        StringBuilder rels = new StringBuilder(XML + "<Relationships xmlns=\"" + PKG_REL_NS + "\">");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int i = 0;
            for (Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()) {
                i++;
                types.append("<Override PartName=\"/xl/worksheets/sheet" + i + ".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
                workbook.append("<sheet name=\"" + escape(sheet.getKey()) + "\" sheetId=\"" + i + "\" r:id=\"rId" + i + "\"/>");
                rels.append("<Relationship Id=\"rId" + i + "\" Type=\"" + REL_NS + "/worksheet\" Target=\"worksheets/sheet" + i + ".xml\"/>");
                StringBuilder xml = new StringBuilder(XML + "<worksheet xmlns=\"" + MAIN_NS + "\"><sheetData>");
                List<List<String>> rows = sheet.getValue();
                int width = rows.get(0).size();
                for (int r = 0; r < rows.size(); r++) {
                    xml.append("<row r=\"" + (r + 1) + "\">");
                    for (int c = 0; c < width; c++) {
                        String v = c < rows.get(r).size() ? rows.get(r).get(c) : null;
                        if (v != null && !v.isEmpty()) {
                            xml.append("<c r=\"" + column(c) + (r + 1) + "\" t=\"inlineStr\"><is><t xml:space=\"preserve\">" + escape(v) + "</t></is></c>");
                        }
                    }
                    xml.append("</row>");
                }
                put(zip, "xl/worksheets/sheet" + i + ".xml", xml.append("</sheetData></worksheet>"));
            }
            put(zip, "[Content_Types].xml", types.append("</Types>"));
            put(zip, "_rels/.rels", new StringBuilder(XML + "<Relationships xmlns=\"" + PKG_REL_NS + "\"><Relationship Id=\"rId1\" Type=\"" + REL_NS
                    + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>"));
            put(zip, "xl/workbook.xml", workbook.append("</sheets></workbook>"));
            put(zip, "xl/_rels/workbook.xml.rels", rels.append("</Relationships>"));
        }
        return bytes;
    }

    private static void put(ZipOutputStream zip, String name, StringBuilder content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Column letters of a 0-based index: A, B, …, Z, AA, … */
    private static String column(int c) {
        return (c >= 26 ? column(c / 26 - 1) : "") + (char) ('A' + c % 26);
    }

    private static String escape(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
