/*
 * Runs the ARQ features OPTIONAL, property paths and MINUS over a four-triple model and checks
 * that they still give the expected rows alongside the replacement classes. Rows are rendered as
 * strings and sorted, so the assertions do not depend on result order.
 */
package com.hp.hpl.jena.sparql;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.engine.ref.QueryEngineRef;
import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** ARQ keeps working with the project's classes first on the classpath. */
public class ArqTest {

    static final String PREFIX = "PREFIX : <http://ex/> ";

    static Model data() {
        Model m = ModelFactory.createDefaultModel();
        // Four triples: a p b, b p c, a q d, and a name literal on b.
        m.read(new StringReader("@prefix : <http://ex/> . :a :p :b . :b :p :c . :a :q :d . :b :name \"bee\" ."),
               null, "TTL");
        return m;
    }

    /** Each row's values of the variables, in order, joined by spaces; rows sorted. */
    static List<String> rows(QueryExecution qe, String... vars) {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = qe.execSelect();
        while (rs.hasNext()) {
            QuerySolution s = rs.next();
            StringBuilder row = new StringBuilder();
            for (String v : vars) {
                RDFNode n = s.get(v);
                row.append(row.length() > 0 ? " " : "").append(n == null ? "-" : n.toString());
            }
            rows.add(row.toString());
        }
        qe.close();
        // Sorted because the engine returns rows in no fixed order.
        Collections.sort(rows);
        return rows;
    }

    static List<String> select(String where, String... vars) {
        return rows(QueryExecutionFactory.create(
            QueryFactory.create(PREFIX + "SELECT * { " + where + " }", Syntax.syntaxARQ), data()), vars);
    }

    @Test
    public void optionalAndPropertyPaths() {
        // ?s :p ?o matches :a and :b; only :b has a :name, so :a's row leaves ?n unbound.
        assertEquals("[http://ex/a -, http://ex/b bee]",
                     select("?s :p ?o OPTIONAL { ?s :name ?n }", "s", "n").toString());
        // One or more :p steps from :a reach :b, then :c.
        assertEquals("[http://ex/b, http://ex/c]", select(":a :p+ ?o", "o").toString());
        assertEquals("[http://ex/a]", select(":b ^:p ?s", "s").toString());
        // The negated property set skips :p, which leaves :a's :q edge to :d.
        assertEquals("[http://ex/d]", select(":a !:p ?o", "o").toString());
    }

    @Test
    public void minusOnTheReferenceEngine() {
        // Registers the reference engine for this query; the finally block unregisters it so later
        // tests use the main engine again.
        QueryEngineRef.register();
        try {
            // Both :a and :b have :p edges, but :a also has a :q edge, so MINUS removes :a's row.
            assertEquals("[http://ex/b]", select("?s :p ?o MINUS { ?s :q ?x }", "s").toString());
        } finally {
            QueryEngineRef.unregister();
        }
    }
}
