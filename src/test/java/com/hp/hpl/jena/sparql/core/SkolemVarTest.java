/*
 * Tests skolem variables, which are built from a function URI and a list of argument expressions.
 * The URL form puts each argument, percent-encoded, into a numbered query parameter. getReverseURL
 * splits such a URL back into the function node and its argument nodes. Evaluating against a
 * binding gives that URL as a URI node once every variable argument is bound.
 */
package com.hp.hpl.jena.sparql.core;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.ARQInternalErrorException;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SkolemVarTest {

    static final Node F = Node.createURI("http://ex/f"), A = Node.createURI("http://ex/a");
    static final Node LIT = Node.createLiteral("lit");
    /**
     * Worked form of F applied to A and LIT: A becomes param1 with its colon and slashes
     * percent-encoded, and the literal becomes param2 wrapped in encoded double quotes.
     */
    static final String URL = "http://ex/f?param1=http%3A%2F%2Fex%2Fa&param2=%22lit%22";

    /**
     * Each Var becomes an ExprVar and every other argument is cast to Node and wrapped as a
     * constant, so any other type fails the cast; the function is always F.
     */
    static SkolemVar skolemVar(Object... args) {
        ExprList exprs = new ExprList();
        for (Object arg : args)
            exprs.add(arg instanceof Var ? new ExprVar((Var) arg) : NodeValue.makeNode((Node) arg));
        return SkolemVar.alloc(NodeValue.makeNode(F), exprs);
    }

    @Test
    public void urlEncodesEachArgumentAndDecodesBack() {
        assertEquals(URL, skolemVar(A, LIT).getURL());
        assertEquals(Arrays.asList(F, A, LIT), SkolemVar.getReverseURL(URL));
        // With no arguments there is no query part at all, and reversing yields only the function
        // node.
        assertEquals("http://ex/f", skolemVar().getURL());
        assertEquals(Arrays.asList(F), SkolemVar.getReverseURL("http://ex/f"));
    }

    @Test
    public void evaluatesAgainstABinding() {
        Var x = Var.alloc("x"), y = Var.alloc("y");
        SkolemVar sv = skolemVar(x, y);
        BindingMap binding = new BindingMap();
        binding.add(x, A);
        // With y still unbound the result is null rather than a partial URL.
        assertNull(sv.evaluateSkolemVar(binding, null));
        binding.add(y, LIT);
        assertEquals(Node.createURI(URL), sv.evaluateSkolemVar(binding, null));
    }

    @Test
    public void isSkolemVarTellsSkolemVariablesAndRefusesPlainOnes() {
        assertTrue(SkolemVar.isSkolemVar(skolemVar(A)));
        // A plain node answers false, but a plain Var makes isSkolemVar throw instead of returning
        // false.
        assertFalse(SkolemVar.isSkolemVar(A));
        try {
            SkolemVar.isSkolemVar(Var.alloc("x"));
            fail("a plain Var is no skolem variable");
        } catch (ARQInternalErrorException expected) {}
    }

    @Test
    public void paramVarsAreTheVariableArguments() {
        Var x = Var.alloc("x"), y = Var.alloc("y");
        // The constant A in the middle is dropped, and the variables keep their argument order.
        assertEquals(Arrays.asList(x, y), skolemVar(x, A, y).getParamVars());
    }
}
