/*
 * Tests a three-argument substitution function that takes an input, a regex and a replacement.
 * strSubst builds the argument list and evaluates it against a binding. The replacement can be a
 * variable, which is replaced by its bound value, or a string whose ?name references are filled in
 * from the binding. The input can also be a skolem variable bound to its own URL.
 */
package com.hp.hpl.jena.sparql.expr;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class E_StrSubstTest {

    static final Var N = Var.alloc("n"), X = Var.alloc("x");

    static Node strSubst(Expr input, String regex, Expr replacement, BindingMap binding) {
        ExprList args = new ExprList();
        args.add(input);
        args.add(NodeValue.makeString(regex));
        args.add(replacement);
        return new E_StrSubst(args).eval(binding, null).asNode();
    }

    static BindingMap binding(Var var, Node value) {
        BindingMap b = new BindingMap();
        b.add(var, value);
        return b;
    }

    /**
     * NAME appears twice, so the expected results show that only the first match is replaced.
     */
    static final Expr PEOPLE = NodeValue.makeNode(Node.createURI("http://ex/people/NAME/NAME"));

    @Test
    public void replacesTheFirstMatchWithTheBoundValue() {
        assertEquals(Node.createURI("http://ex/people/bob/NAME"),
                     strSubst(PEOPLE, "NAME", new ExprVar(N), binding(N, Node.createLiteral("bob"))));
        // In the string replacement "id-?n", the reference ?n becomes the bound URI's text.
        assertEquals(Node.createURI("http://ex/people/id-http://ex/b/NAME"),
                     strSubst(PEOPLE, "NAME", NodeValue.makeString("id-?n"), binding(N, Node.createURI("http://ex/b"))));
    }

    @Test
    public void valuesAreCopiedLiterallyAndOnlyForTheWholeName() {
        // The input's own ?n and ?name are substituted too, each by whole name, so ?name is not
        // read as ?n followed by "ame".
        Expr input = NodeValue.makeNode(Node.createURI("http://ex/?n/?name/NAME"));
        BindingMap b = binding(N, Node.createLiteral("$1\\"));
        b.add(Var.alloc("name"), Node.createLiteral("bob"));
        // The $1 and the backslash from the bound value appear literally both times, not read as a
        // group reference or an escape.
        assertEquals(Node.createURI("http://ex/$1\\/bob/$1\\"), strSubst(input, "NAME", new ExprVar(N), b));
    }

    @Test
    public void skolemVariableInputIsReplacedByItsValue() {
        ExprList args = new ExprList();
        args.add(new ExprVar(X));
        SkolemVar sv = SkolemVar.alloc(NodeValue.makeNode(Node.createURI("http://ex/f")), args);
        BindingMap b = binding(X, Node.createURI("http://ex/b"));
        // The skolem variable is bound to its own evaluated URL first, so the input resolves to it
        // and "/f" becomes "/g".
        b.add(sv, sv.evaluateSkolemVar(b, null));
        assertEquals(Node.createURI("http://ex/g?param1=http%3A%2F%2Fex%2Fb"),
                     strSubst(new ExprVar(sv), "/f", NodeValue.makeString("/g"), b));
    }
}
