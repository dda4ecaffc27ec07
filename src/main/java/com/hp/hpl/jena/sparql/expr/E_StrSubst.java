package com.hp.hpl.jena.sparql.expr;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingUtils;
import com.hp.hpl.jena.sparql.function.FunctionEnv;
import com.hp.hpl.jena.sparql.util.ExprUtils;

import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * Implements strSubst(input, regex, replacement). Only the first three arguments are read, and the
 * result is always a URI node.
 */
public class E_StrSubst extends ExprFunctionN {
	private static final String printName = "strSubst";
	private ExprList elstArgs = null;
	public E_StrSubst(ExprList elst) {
		super(printName, elst);
		this.elstArgs = elst;
	}
	
	@Override
	public String toString() {
		return "strSubst(" + elstArgs.toString() + ")";
	}

	@Override
	public Expr copy(ExprList args) {
		return new E_StrSubst(args);
	}
	
	private String stripAngleBrackets(String text) {
		return text.replaceFirst("^<(.*)>$", "$1");
	}

	private String stripQuotations(String text) {
		return text.replaceFirst("\"(.*)\"", "$1");
	}
	@Override
	public NodeValue eval(Binding binding, FunctionEnv env) {
		Expr e_toParse = elstArgs.get(0);
        // A skolem variable is first replaced by its substituted node, so the IRI text is parsed
        // rather than the variable name.
        if( e_toParse instanceof ExprVar ) {
           Var rec_sv = e_toParse.asVar();
           if( rec_sv instanceof SkolemVar ) {
              SkolemVar sv = (SkolemVar)rec_sv;
              Node svnode = BindingUtils.substituteNode(sv, binding);
              e_toParse = ExprUtils.nodeToExpr(svnode);
           }
        }
		Expr e_regex = elstArgs.get(1);
		Expr e_repl = elstArgs.get(2);
		String toParseString = stripAngleBrackets(e_toParse.toString());
		String regex = stripQuotations(e_regex.toString());
		String replString = stripQuotations(e_repl.toString());
		// Substitute every bound variable's value into both the input and the replacement
		for(Iterator it = binding.vars(); it.hasNext(); ) {
			Var v = (Var)it.next();
			Node n = binding.get(v);
			String str_v = v.toString();
			// The variable text is used as a regex pattern, so '?' is escaped, and a following
			// word character is refused so that "?x" does not match inside "?xy". For example,
			// "?x" becomes "\?x(?!\w)".
			str_v = str_v.replace("?", "\\?") + "(?!\\w)";
			String str_n = n.isLiteral() ? n.getLiteralLexicalForm() : n.toString();
			// The node text is copied literally, so '$' and '\' in a value are quoted; in the
			// replacement they are quoted twice, as it is itself a replacement string below.
			toParseString = toParseString.replaceAll(str_v, Matcher.quoteReplacement(str_n));
			replString = replString.replaceAll(str_v, Matcher.quoteReplacement(Matcher.quoteReplacement(str_n)));
		}
		// Only the first match of regex is replaced.
		String result = toParseString.replaceFirst(regex, replString);
		return NodeValue.makeNode(Node.createURI(result));
	}
}
