/*
 * Stamps name/value string pairs into a Word package's custom properties part, creating that part
 * and its property list when they are absent. Before adding anything, it drops every property
 * whose name starts with the shared prefix, along with any property whose name matches an incoming
 * key. New entries get consecutive ids starting just above the highest id still present. The File
 * overload loads the document, delegates to the package overload and saves over the same file.
 */
package com.calvitra.nextgen.service;

import java.io.File;
import java.util.Map;

import org.docx4j.Docx4J;
import org.docx4j.docProps.custom.ObjectFactory;
import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.springframework.stereotype.Service;

/**
 * Writes custom document properties into docx files using docx4j.
 * These properties are visible in Word under File → Info → Properties → Custom.
 */
@Service
public class DocxCustomPropertyWriterService {

    /**
     * Every property written here gets this same format identifier.
     */
    private static final String FMTID = "{D5CDD505-2E9C-101B-9397-08002B2CF9AE}";
    private static final ObjectFactory FACTORY = new ObjectFactory();
    /**
     * With an empty property list, nextFreePid yields (2 - 1) + 1 = 2, so this is the lowest id
     * ever assigned.
     */
    private static final int FIRST_PID = 2;
    /**
     * All the PROP_ names below share this prefix, so isVtProperty matches every one of them and
     * each write wipes the whole managed set first.
     */
    private static final String VT_PROPERTY_PREFIX = "vt-metadata-";

    public static final String PROP_DOCUMENT_ID = VT_PROPERTY_PREFIX + "documentId";
    public static final String PROP_ENTITY_TYPE = VT_PROPERTY_PREFIX + "entityType";
    public static final String PROP_ENTITY_ID = VT_PROPERTY_PREFIX + "entityId";
    public static final String PROP_DOCUMENT_NAME = VT_PROPERTY_PREFIX + "documentName";
    public static final String PROP_WORKSPACE_ID = VT_PROPERTY_PREFIX + "workspaceId";
    public static final String PROP_VERSION_ID = VT_PROPERTY_PREFIX + "versionId";

    // Entity type values
    public static final String ENTITY_TYPE_MISC_ANALYSIS_RESEARCH = "MISC_ANALYSIS_RESEARCH";
    public static final String ENTITY_TYPE_MISC_ANALYSIS_PROPOSAL_WRITING = "MISC_ANALYSIS_PROPOSAL_WRITING";

    /**
     * Writes custom properties into a docx package in-place.
     * If no properties are provided, the package is left unchanged.
     * Replaces existing VT-managed properties and any property sharing a name with the provided set.
     */
    public void writeProperties(WordprocessingMLPackage pkg, Map<String, String> properties) throws Docx4JException {
        // Returning before touching the package means an empty map never creates a custom part.
        if (properties.isEmpty()) {
            return;
        }

        // The package may have no custom properties part yet, so one is created and attached
        // before use.
        DocPropsCustomPart customPart = pkg.getDocPropsCustomPart();
        if (customPart == null) {
            customPart = new DocPropsCustomPart();
            pkg.addTargetPart(customPart);
        }

        // A part can exist without a parsed property list, so a fresh one is made and set on the
        // part.
        Properties props = customPart.getJaxbElement();
        if (props == null) {
            props = FACTORY.createProperties();
            customPart.setJaxbElement(props);
        }

        // Replace any pre-existing VT-managed properties or ones sharing a name with the new set.
        props.getProperty().removeIf(existing ->
                isVtProperty(existing) || properties.containsKey(existing.getName()));

        // Ids are computed after removal, so an id freed by a removed property can be handed out
        // again. For example, if ids 2, 3 and 7 remain, new entries get 8, 9 and so on.
        int pid = nextFreePid(props);

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Properties.Property prop = FACTORY.createPropertiesProperty();
            prop.setFmtid(FMTID);
            // The post-increment gives each entry its own id in map iteration order.
            prop.setPid(pid++);
            prop.setName(entry.getKey());
            // Every value is stored as a string, whatever it represents.
            prop.setLpwstr(entry.getValue());
            props.getProperty().add(prop);
        }
    }

    private static boolean isVtProperty(Properties.Property property) {
        // Properties with no name are never treated as managed, and the null check avoids an NPE.
        return property.getName() != null && property.getName().startsWith(VT_PROPERTY_PREFIX);
    }

    private static int nextFreePid(Properties props) {
        return props.getProperty().stream()
                .mapToInt(Properties.Property::getPid)
                .max()
                .orElse(FIRST_PID - 1) + 1;
    }

    /**
     * Convenience method: loads a docx file, writes properties, and saves it back in-place.
     * If no properties are provided, the file is left unchanged.
     */
    public void writeProperties(File docxFile, Map<String, String> properties) throws Docx4JException {
        // The early return skips both loading and saving, so the file on disk stays byte-for-byte
        // unchanged.
        if (properties.isEmpty()) {
            return;
        }
        // The load, write and save sequence overwrites the input file. If writing fails, the save
        // never runs.
        WordprocessingMLPackage pkg = Docx4J.load(docxFile);
        writeProperties(pkg, properties);
        pkg.save(docxFile);
    }
}
