package com.hp.hpl.jena.sparql.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataSourceConfigTest {

    @Test
    public void mapsModelNamesToAssembledModels() {
        DataSourceConfig config = new DataSourceConfig("src/test/data/ds-config.ttl");
        Model people = config.getModelForURI("http://ex/people");
        assertEquals(1, people.size());
        Resource bob = people.createResource("http://ex/bob");
        assertEquals("Bob", bob.getProperty(people.createProperty("http://ex/name")).getString());
        assertEquals(2, config.getModelForURI("http://ex/places").size());
        // An unknown name gives null rather than an exception.
        assertNull(config.getModelForURI("http://ex/other"));
    }

    @Test
    public void missingFileGivesNoModels() {
        // The constructor does not throw for a missing file; it simply holds no models.
        assertFalse(new DataSourceConfig("src/test/data/missing.ttl").containsModelForURI("http://ex/people"));
    }

    @Test
    public void dataSourceWithoutModelNameIsRefused() throws Exception {
        File file = File.createTempFile("ds-config", ".ttl");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // The data source has an assembler model but no modelName property.
        out.write("<ds:/root> <http://localhost/ds-config#dataSource> [ <http://localhost/ds-config#assemblerModel> [] ] .");
        out.close();
        try {
            new DataSourceConfig(file.getPath());
            fail("a data source needs a modelName");
        } catch (RuntimeException expected) {
            // The message is passed as the assertion text, so a failure shows what was actually
            // thrown.
            assertTrue(expected.getMessage(), expected.getMessage().contains("modelName"));
        }
    }
}
