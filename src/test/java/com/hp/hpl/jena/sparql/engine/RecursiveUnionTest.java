/*
 * Tests the copying and semi-naive rewriting of recursive-union sub-queries. ancestors builds a
 * sub-query named ANC from parsed CONSTRUCT members, plus dataset URIs and one default and one
 * named sub-query. SubQueryCopy must give new member and sub-query objects with equal patterns and
 * the same dataset. SemiNaiveQueryGenerator turns the recursive member into a union with one
 * branch per triple pattern that reads ANC, where that pattern reads from the delta graph instead.
 * graphs flattens element trees into short strings so the branches can be compared.
 */
package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RecursiveUnionTest {

    static final String ANC = "http://ex/anc";

    static SubQuery parse(String text) {
        return (SubQuery) QueryFactory.parse(new SubQuery(), "PREFIX : <http://ex/> " + text, null, Syntax.syntaxSPARQL);
    }

    /**
     * BASE reads only :parent, while RECURSIVE reads ANC twice and joins two anc edges through ?y,
     * so the rewriting has two patterns to split.
     */
    static final String BASE = "CONSTRUCT { ?x :anc ?y } WHERE { ?x :parent ?y }";
    static final String RECURSIVE =
        "CONSTRUCT { ?x :anc ?w } FROM NAMED <http://ex/anc> WHERE { GRAPH <http://ex/anc> { ?x :anc ?y . ?y :anc ?w } }";

    /** The recursive union <http://ex/anc> of the members, with a graph and a sub-query of each kind. */
    static SubQuery ancestors(String... members) {
        SubQuery q = new SubQuery();
        q.setURI(ANC);
        // Members are added in the given order, so member(q, 0) is the first argument.
        for (String member : members)
            q.addRecursiveUnionQuery(parse(member));
        q.addGraphURI("http://ex/data");
        q.addNamedGraphURI("http://ex/more");
        q.getDefaultSubQueries().add(parse(BASE));
        q.getNamedSubQueries().add(parse(BASE));
        return q;
    }

    static SubQuery member(SubQuery q, int i) { return (SubQuery) q.getRecursiveUnionQueries().get(i); }

    @Test
    public void copyHoldsNewMembersAndTheDataset() {
        SubQuery source = ancestors(BASE, RECURSIVE);
        SubQuery copy = new SubQueryCopy(source).getCopiedSubQuery();
        assertEquals(2, copy.getRecursiveUnionQueries().size());
        for (int i = 0; i < 2; i++) {
            assertNotSame(member(source, i), member(copy, i));
            // Patterns must be equal in value even though the member objects differ.
            assertEquals(member(source, i).getQueryPattern(), member(copy, i).getQueryPattern());
        }
        // The copied recursive member still refers to ANC through its FROM NAMED and GRAPH
        // clauses.
        assertTrue(member(copy, 1).usesURI(ANC));
        assertEquals(source.getGraphURIs(), copy.getGraphURIs());
        assertEquals(source.getNamedGraphURIs(), copy.getNamedGraphURIs());
        assertEquals(1, copy.getDefaultSubQueries().size());
        assertNotSame(source.getDefaultSubQueries().get(0), copy.getDefaultSubQueries().get(0));
        assertEquals(1, copy.getNamedSubQueries().size());
        assertNotSame(source.getNamedSubQueries().get(0), copy.getNamedSubQueries().get(0));
    }

    /** Graph names and triples of an element, as "graph{s p o}" with local names. */
    static String graphs(Element e) {
        if (e instanceof ElementGroup) {
            StringBuilder sb = new StringBuilder();
            for (Object sub : ((ElementGroup) e).getElements())
                sb.append(graphs((Element) sub));
            return sb.toString();
        }
        // A nested sub-query shows only as "sub;", so its contents are never compared.
        if (e instanceof ElementSubQuery)
            return "sub;";
        if (e instanceof ElementNamedGraph) {
            ElementNamedGraph g = (ElementNamedGraph) e;
            return g.getGraphNameNode().getLocalName() + "{" + graphs(g.getElement()) + "}";
        }
        // Any other element is treated as a triples block; variables print by name and predicates
        // by local name.
        StringBuilder sb = new StringBuilder();
        for (Iterator<Triple> it = ((ElementTriplesBlock) e).patternElts(); it.hasNext(); ) {
            Triple t = it.next();
            sb.append(t.getSubject().getName()).append(' ').append(t.getPredicate().getLocalName())
              .append(' ').append(t.getObject().getName()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void semiNaiveRewritingReadsEachTripleOnceFromTheDelta() {
        SubQuery source = ancestors(BASE, RECURSIVE);
        SemiNaiveQueryGenerator gen = new SemiNaiveQueryGenerator(source, "http://ex/delta");
        assertTrue(gen.isValidSemiNaiveQuery());
        SubQuery rewritten = gen.getSemiNaiveQuery();
        assertEquals(ANC, rewritten.getURI());
        // The non-recursive member keeps the very same pattern object, with no rewrite and no
        // copy.
        assertSame(member(source, 0).getQueryPattern(), member(rewritten, 0).getQueryPattern());
        List branches = ((ElementUnion) member(rewritten, 1).getQueryPattern()).getElements();
        assertEquals(2, branches.size());
        // Branch 0 reads the first anc pattern from delta and the second from the full anc graph;
        // branch 1 swaps the roles.
        assertEquals("delta{x anc y;}anc{y anc w;}", graphs((Element) branches.get(0)));
        assertEquals("delta{y anc w;}anc{x anc y;}", graphs((Element) branches.get(1)));
    }

    @Test
    public void triplesOutsideAnyGraphBlock() {
        // The recursive graph comes in through FROM, so its triples stand outside any GRAPH block.
        String fromGraph = "CONSTRUCT { ?x :anc ?w } FROM <http://ex/anc> WHERE { ?x :anc ?y . ?y :anc ?w }";
        SubQuery rewritten = new SemiNaiveQueryGenerator(ancestors(BASE, fromGraph), "http://ex/delta").getSemiNaiveQuery();
        List branches = ((ElementUnion) member(rewritten, 1).getQueryPattern()).getElements();
        // Only the pattern moved to delta gets wrapped in a GRAPH block; the other stays bare.
        assertEquals("delta{x anc y;}y anc w;", graphs((Element) branches.get(0)));
        assertEquals("delta{y anc w;}x anc y;", graphs((Element) branches.get(1)));

        Element mixed = parse("CONSTRUCT { ?x :anc ?w } WHERE { ?x :parent ?y . GRAPH <http://ex/anc> { ?y :anc ?w } }")
            .getQueryPattern();
        // Only the triple inside GRAPH ANC is collected, and the :parent triple outside it is left
        // out.
        List captured = SemiNaiveCaptureElements.getReleventElements(mixed, null, ANC, new ArrayList(), new HashMap());
        assertEquals("[?y @http://ex/anc ?w]", captured.toString());
    }

    @Test
    public void subQueryInTheRecursiveGraphIsKept() {
        SubQuery source = ancestors(BASE, RECURSIVE);
        ElementNamedGraph graph = (ElementNamedGraph) ((ElementGroup) member(source, 1).getQueryPattern()).getElements().get(0);
        ((ElementGroup) graph.getElement()).addElement(new ElementSubQuery(parse(BASE)));
        SubQuery rewritten = new SemiNaiveQueryGenerator(source, "http://ex/delta").getSemiNaiveQuery();
        List branches = ((ElementUnion) member(rewritten, 1).getQueryPattern()).getElements();
        // The sub-query goes along with both the delta copy and the anc copy of the graph block.
        assertEquals("delta{x anc y;sub;}anc{y anc w;sub;}", graphs((Element) branches.get(0)));
    }

    @Test
    public void copiesKeepOrderByAndDescribedVariables() {
        SubQuery ordered = parse("SELECT ?x WHERE { ?x :p ?y } ORDER BY ?y");
        assertEquals(ordered.getOrderBy(), new SubQueryCopy(ordered).getCopiedSubQuery().getOrderBy());
        // The single-argument generator, given a query with no recursive members, still keeps
        // ORDER BY.
        assertEquals(ordered.getOrderBy(), new SemiNaiveQueryGenerator(ordered).getSemiNaiveQuery().getOrderBy());
        // DESCRIBE names both a variable and a URI, so the copy must keep both result lists.
        SubQuery described = parse("DESCRIBE ?x <http://ex/a> WHERE { ?x :p ?y }");
        SubQuery copy = new SubQueryCopy(described).getCopiedSubQuery();
        assertEquals(described.getResultVars(), copy.getResultVars());
        assertEquals(described.getResultURIs(), copy.getResultURIs());
    }
}
