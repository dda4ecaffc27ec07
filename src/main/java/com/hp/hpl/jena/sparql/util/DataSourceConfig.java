/*
 * Reads an RDF configuration file and builds a map from model names to Jena Models, each assembled
 * from its description in that file. Construction loads the file once through init; when the file
 * does not exist, the configuration is an empty model and no names are mapped. getInstance lazily
 * creates a shared instance with the default path, and setInstance can replace it.
 * containsModelForURI and getModelForURI look names up in the map filled at construction.
 */
package com.hp.hpl.jena.sparql.util;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.AssemblerHelp;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.util.graph.GraphFactory;
import com.hp.hpl.jena.util.FileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A configuration file for mapping uri references (more specifically, Jena Model
 * names) onto a set of Jena Models.
 */
public class DataSourceConfig {
    /**
     * Namespace of the dataSource, modelName and assemblerModel properties read from the
     * configuration.
     */
    public static final String DEFAULT_PREFIX = "http://localhost/ds-config#";
    
    // defaults to the user's current working directory
    public static final String DEFAULT_CONFIG_PATH = 
        System.getProperty("user.dir") + "/ds-config.ttl";
    
    private Model                   dsCfgModel   = null;
    /**
     * Maps model name strings to opened Models and is filled only by init; a repeated name keeps
     * the last Model assembled.
     */
    private Map                     uriToModels  = new HashMap();
    private String                  cfg_searchPath = DEFAULT_CONFIG_PATH;
    
    private static DataSourceConfig s_instance   = null;
    
    public DataSourceConfig() {
        this(DEFAULT_CONFIG_PATH);
    }
    
    public DataSourceConfig(String path) {
        // A null path becomes the empty string, so File is never built from null.
        cfg_searchPath = ((path == null) ? "" : path);
        init();
    }
    
    private void init() {
        // Skips loading when a configuration model is already present.
        if (dsCfgModel != null) {
            return;
        }
        
        System.err.println("DataSourceConfig: config path = "+cfg_searchPath);
        
        File f = new File(cfg_searchPath);
        if (!f.exists()) {
            dsCfgModel = GraphFactory.makeDefaultModel();
            return;
        }
        
        // read in the config file
        dsCfgModel = FileManager.get().loadModel(cfg_searchPath);

        // wrap the outer level so that we have a full model to work with.
        Resource root = dsCfgModel.createResource("ds:/root");
        Resource fullroot = AssemblerHelp.withFullModel(root);
        Property dataSourceProp = dsCfgModel.getProperty(DEFAULT_PREFIX, "dataSource"); 
     
        Property modelNameProp = dsCfgModel.getProperty(DEFAULT_PREFIX, "modelName");
        Property assemblerModelProp = dsCfgModel.getProperty(DEFAULT_PREFIX, "assemblerModel");

        // Each dataSource value on the ds:/root resource is one entry; resources not reached from
        // that root are ignored.
        StmtIterator iter = fullroot.listProperties(dataSourceProp);
        
        while(iter.hasNext()) {
            Resource dataSource = iter.nextStatement().getResource();
            
            // getRequiredProperty throws when modelName or assemblerModel is missing, which aborts
            // construction with the map only partly filled.
            Statement propStmt = dataSource.getRequiredProperty(modelNameProp);
            String modelName = propStmt.getString();
            
            Resource assemblerModel = dataSource.getRequiredProperty(assemblerModelProp).getResource();
            
            Model m = (Model)Assembler.general.open(Assembler.general, assemblerModel, Mode.DEFAULT);
            
            uriToModels.put(modelName, m);
        }
    }
    
    public String getConfigSearchPath() {
        return cfg_searchPath;
    }
    
    public static DataSourceConfig getInstance() {
        if (s_instance == null) {
            s_instance = new DataSourceConfig();
        }
        
        return s_instance;
    }
    
    /**
     * A null argument leaves the shared instance unchanged and returns null; otherwise it replaces
     * the instance, with a warning when one was already set.
     */
    public static DataSourceConfig setInstance(DataSourceConfig dscfg) {
        if (dscfg == null) {
            return null;
        }
        
        if (s_instance != null) {
            System.err.println("WARN: Resetting DataSourceConfig from "+s_instance.cfg_searchPath+
                    " to "+dscfg.getConfigSearchPath());
        }
        
        s_instance = dscfg;
        return s_instance;
    }
    
    /**
     *  return true if the given config has some data for a known
     *  uri reference.
     */
    public boolean containsModelForURI(String uri) {
        return uriToModels.containsKey(uri);
    }

    /**
     *  return the Model for the given uri.  Returns null if no
     *  Model is configured for it.
     */
    public Model getModelForURI(String uri) {
        // Gives null for any unconfigured name, which is every name when the file was absent.
        if (uriToModels.containsKey(uri)) {
            return (Model)uriToModels.get(uri);
        }
        
        return null;
    }
}
