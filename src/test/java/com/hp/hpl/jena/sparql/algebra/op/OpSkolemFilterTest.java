/*
 * Tests OpSkolemFilter on the main engine (Algebra.exec) and the reference engine
 * (Algebra.execRef) and expects the same rows from both. The fixtures build skolem IRIs with the
 * shared skolem variable SV over ?x and match them from graph triples or hand-built tables. The
 * chosen variables of each row are rendered as sorted strings. The last test checks that a copying
 * Transformer keeps the operator.
 */
package com.hp.hpl.jena.sparql.algebra.op;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.algebra.TransformCopy;
import com.hp.hpl.jena.sparql.algebra.Transformer;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.util.graph.GraphFactory;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class OpSkolemFilterTest {

    static Node uri(String local) { return Node.createURI("http://ex/" + local); }

    static final Var S = Var.alloc("s"), X = Var.alloc("x"), N = Var.alloc("n");
    static final SkolemVar SV =
        SkolemVar.alloc(NodeValue.makeNode(uri("f")), new ExprList(new ExprVar(X)));

    static Binding binding(Var var, Node value) {
        BindingMap b = new BindingMap();
        b.add(var, value);
        return b;
    }

    /** The skolem IRI of <http://ex/f> over the value of ?x. */
    static Node skolemIRI(Node x) { return SV.evaluateSkolemVar(binding(X, x), null); }

    static Graph data() {
        Graph g = GraphFactory.createDefaultGraph();
        // The objects of :a and :e are skolem IRIs for the arguments <b> and "lit", :d's object is
        // a plain IRI, and :b has a name for the left join to find.
        g.add(new Triple(uri("a"), uri("q"), skolemIRI(uri("b"))));
        g.add(new Triple(uri("b"), uri("name"), Node.createLiteral("bee")));
        g.add(new Triple(uri("d"), uri("q"), uri("g?param1=http%3A%2F%2Fex%2Fb")));
        g.add(new Triple(uri("e"), uri("q"), skolemIRI(Node.createLiteral("lit"))));
        return g;
    }

    static Op bgp(Node s, Node p, Node o) {
        BasicPattern bp = new BasicPattern();
        bp.add(new Triple(s, p, o));
        return new OpBGP(bp);
    }

    /** The skolem filter over ?s :q sv, left-joined with ?x :name ?n. */
    static Op op() {
        // The left join has no expressions; ?x, bound on the filtered side, links to ?x :name ?n.
        return OpLeftJoin.create(new OpSkolemFilter(SV, bgp(S, uri("q"), SV)), bgp(X, uri("name"), N), (ExprList)null);
    }

    static List<String> rows(QueryIterator iter, Var... vars) {
        List<String> rows = new ArrayList<String>();
        while (iter.hasNext()) {
            Binding b = iter.nextBinding();
            StringBuilder row = new StringBuilder();
            for (Var v : vars)
                row.append(row.length() > 0 ? " " : "").append(b.get(v));
            rows.add(row.toString());
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * These rows assert that the filter binds ?x from each skolem IRI: :a gives <b>, which has the
     * name "bee"; :e gives "lit", which has no name, so ?n is null; :d's plain IRI yields no row.
     */
    static final String EXPECTED = "[http://ex/a http://ex/b \"bee\", http://ex/e \"lit\" null]";

    @Test
    public void mainEngine() {
        assertEquals(EXPECTED, rows(Algebra.exec(op(), data()), S, X, N).toString());
    }

    @Test
    public void referenceEngine() {
        assertEquals(EXPECTED, rows(Algebra.execRef(op(), data()), S, X, N).toString());
    }

    @Test
    public void rowWithTheArgumentBoundToAnotherValueIsDropped() {
        Table table = TableFactory.create();
        // Both rows hold the skolem IRI for <b>, but one binds ?x to <b> and the other to <c>;
        // only the row whose ?x agrees survives.
        for (Node x : new Node[] { uri("b"), uri("c") }) {
            BindingMap b = new BindingMap();
            b.add(SV, skolemIRI(uri("b")));
            b.add(X, x);
            table.addBinding(b);
        }
        Op op = new OpSkolemFilter(SV, OpTable.create(table));
        assertEquals("[http://ex/b]", rows(Algebra.exec(op, data()), X).toString());
        assertEquals("[http://ex/b]", rows(Algebra.execRef(op, data()), X).toString());
    }

    @Test
    public void rowWhoseOtherSkolemValueDisagreesIsDropped() {
        SkolemVar other = SkolemVar.alloc(NodeValue.makeNode(uri("g")), new ExprList(new ExprVar(X)));
        Node five = NodeValue.makeInteger(5).asNode();
        Table table = TableFactory.create();
        // In the first row the other skolem value is made from <c> while ?x is <b>, so it is
        // dropped; the second, over 5, has no other binding and is kept; in the third both agree
        // on <b>, so it is kept.
        for (Node[] row : new Node[][] { { uri("b"), uri("c") }, { five, null }, { uri("b"), uri("b") } }) {
            BindingMap b = new BindingMap();
            b.add(SV, skolemIRI(row[0]));
            b.add(X, row[0]);
            if (row[1] != null)
                b.add(other, other.evaluateSkolemVar(binding(X, row[1]), null));
            table.addBinding(b);
        }
        Op op = new OpSkolemFilter(SV, OpTable.create(table));
        // The integer literal sorts first because '"' comes before 'h'.
        String expected = "[\"5\"^^http://www.w3.org/2001/XMLSchema#integer, http://ex/b]";
        assertEquals(expected, rows(Algebra.exec(op, data()), X).toString());
        assertEquals(expected, rows(Algebra.execRef(op, data()), X).toString());
    }

    @Test
    public void copyingTransformKeepsTheSkolemFilter() {
        Op op = new OpSkolemFilter(SV, bgp(S, uri("q"), SV));
        // TransformCopy(true) copies every node, so the result must be a new OpSkolemFilter that
        // is equal to the original.
        Op copy = Transformer.transform(new TransformCopy(true), op);
        assertTrue(copy instanceof OpSkolemFilter);
        assertNotSame(op, copy);
        assertTrue(op.equalTo(copy, null));
    }
}
