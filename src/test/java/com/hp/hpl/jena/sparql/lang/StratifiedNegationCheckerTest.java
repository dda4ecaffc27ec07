package com.hp.hpl.jena.sparql.lang;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.query.Syntax;
import org.junit.Test;

import java.util.Stack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StratifiedNegationCheckerTest {

    static SubQuery parse(String text) {
        return (SubQuery) QueryFactory.parse(new SubQuery(), "PREFIX : <http://ex/> " + text, null, Syntax.syntaxSPARQL);
    }

    /** Checks the query against an enclosing dataset holding <http://ex/g>. */
    static boolean valid(SubQuery q) {
        Stack enclosing = new Stack();
        enclosing.push("http://ex/g");
        return new StratifiedNegationChecker(q, enclosing).isValidQuery();
    }

    /**
     * The OPTIONAL reads the given graph inside a GRAPH block, and the filter is placed after it.
     */
    static boolean validOptionalOnGraph(String graph, String filter) {
        return valid(parse("SELECT * FROM NAMED <" + graph + "> WHERE { ?x :q ?y OPTIONAL { GRAPH <" + graph
                           + "> { ?y :p ?z } } FILTER(" + filter + ") }"));
    }

    @Test
    public void negatedBoundOverAnEnclosingGraphIsNotStratified() {
        assertFalse(validOptionalOnGraph("http://ex/g", "!bound(?z)"));
    }

    @Test
    public void doubleNegationOrAnotherGraphIsStratified() {
        // Double negation is accepted, and so is a graph absent from the enclosing stack.
        assertTrue(validOptionalOnGraph("http://ex/g", "!(!bound(?z))"));
        assertTrue(validOptionalOnGraph("http://ex/h", "!bound(?z)"));
    }

    @Test
    public void defaultGraphOptionalOverADependentDefaultSubQueryIsNotStratified() {
        SubQuery q = parse("SELECT * WHERE { ?x :q ?y OPTIONAL { ?y :p ?z } FILTER(!bound(?z)) }");
        assertTrue(valid(q));
        q.getDefaultSubQueries().add(parse("CONSTRUCT { ?s :p ?o } FROM <http://ex/g> WHERE { ?s :r ?o }"));
        assertFalse(valid(q));
    }
}
