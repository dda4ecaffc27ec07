/*
 * Passes on only the bindings from an input iterator whose skolem variable values agree with the
 * rest of the binding. For each input binding, hasNextBinding first calls processSkolemVars, which
 * parses each bound skolem IRI back into its parameter values, rejects the binding if these clash
 * with existing values and otherwise binds the missing ones. accept then rebuilds the IRI from
 * skolemVar's arguments evaluated in that binding and compares it with the bound value. The
 * one-binding lookahead is kept in nextBinding, filled by hasNextBinding and cleared by
 * moveToNextBinding.
 */
package com.hp.hpl.jena.sparql.engine.iterator;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.ARQInternalErrorException;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.ExprUtils;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.sparql.util.IndentedWriter;
import com.hp.hpl.jena.sparql.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class QueryIterSkolemFilter extends QueryIter1 {

	/**
	 * The variable whose bound IRI accept and details check; it stays null when only the
	 * two-argument constructor is used.
	 */
	SkolemVar skolemVar;
	
	Binding nextBinding = null;
	
	public QueryIterSkolemFilter(QueryIterator qIter, ExecutionContext context) {
		super(qIter, context);
		skolemVar = null;
	}

	public QueryIterSkolemFilter(QueryIterator input,
								 SkolemVar skolemVar, 
								 ExecutionContext context) {
		this(input, context);
		this.skolemVar = skolemVar;
	}
	
	
	/**
	 * Rebuilds the skolem IRI from the current binding and compares it with the value already
	 * bound to skolemVar. The binding must hold a value for skolemVar, since boundNode is
	 * dereferenced.
	 */
	public boolean accept(Binding binding) {
		ExprList evalArgs = new ExprList();
		// Arguments that fail to evaluate are left out of the rebuilt skolem term
		for(Iterator iter = skolemVar.getArgs().iterator(); iter.hasNext(); ) {
			Expr expr = (Expr)(iter.next());
			try {
				NodeValue r = expr.eval(binding, getExecContext());
				Node n = NodeValue.toNode(r);
				Expr rExpr = ExprUtils.nodeToExpr(n);
				evalArgs.add(rExpr);
			} catch (ExprEvalException ex) {}
		}
		SkolemVar sv = SkolemVar.alloc(skolemVar.getIRIExpr(), evalArgs);
		String svURL = sv.getURL();
		Node svNode = Node.createURI(svURL);
		Node boundNode = binding.get(skolemVar);
		if (boundNode.equals(svNode)) return true;
		return false;
	} 

	/**
	 * Mutates the binding. For example, an IRI that parses to [base, a, b] with arguments ?x and
	 * ?y, and ?x already bound to a, passes; b is then added for ?y.
	 */
	public static boolean processSkolemVars(Binding binding) {
		List<Var> varsToAdd = new ArrayList<Var>();
		List<Node> valsToAdd = new ArrayList<Node>();
		
		for(Iterator<Var> bit = binding.vars(); bit.hasNext(); ) {
			Var bv = bit.next();
			if( !( bv instanceof SkolemVar ) ) continue;
			SkolemVar bsv = (SkolemVar) bv; 
			Node x = binding.get(bv);
			if( x == null ) { 
				System.err.println("YIKES! Something has gone wrong!"); 
				System.exit(-1);
			}
			@SuppressWarnings("rawtypes")
			List paramVals = SkolemVar.getReverseURL(x.toString());
			String bsvURI = SkolemVar.stripAngleBrackets(bsv.getIRI());
			String pvURI = paramVals.get(0).toString();
			// paramVals holds the base IRI at index 0 and then one value per argument, so the size
			// minus one must match the argument count.
			if( !(bsvURI.equals(pvURI)) || 
				( (paramVals.size()-1) != bsv.getArgs().size() ) ) continue;
			for(int i=0; i<bsv.getArgs().size(); i++) {
				Expr pExpr = bsv.getArgs().get(i);
				if( !pExpr.isVariable() ) {
					System.err.println("Not handling anything other than variables in skolem params. TODO");
				} else {
					Var pvar = pExpr.asVar();
					// Offset by one to skip the base IRI at index 0.
					Node pval = (Node)paramVals.get(i + 1);
					Node existingPvar = binding.get(pvar);
					if( existingPvar != null ) {
						// A number or boolean argument comes back as an IRI of the same text, so the
						// text is compared too.
						if( !pval.equals(existingPvar) && !pval.toString().equals(FmtUtils.stringForNode(existingPvar)) ) {
							System.err.println("No match for " + pvar.toString() + 
									"\n\texisting: " + existingPvar.toString() +
									" new: " + pval.toString());
							return false;
						}
					} else {
						varsToAdd.add(pvar);
						valsToAdd.add(pval);
					}
				}
			}
		}
		// New values are added only after every skolem variable has been checked, so a binding
		// that fails leaves the method without being changed.
		for(int i=0; i<varsToAdd.size(); i++) {
			Var var = varsToAdd.get(i);
			Node val = valsToAdd.get(i);
			binding.add(var, val);
		}
		return true;
	}
	
	@Override
	protected boolean hasNextBinding() {
		if ( isFinished()) 
			return false ;
		
		// The lookahead is already filled by an earlier call.
		if ( nextBinding != null ) 
			return true ;
			
		if ( getInput() == null )
			throw new ARQInternalErrorException(Utils.className(this)+": Null iterator") ;
		while (getInput().hasNext()) {
			nextBinding  = getInput().nextBinding();
			// A binding whose skolem values disagree with its other values is dropped.
			if( !processSkolemVars(nextBinding) ) continue;
			if( accept(nextBinding) ) return true;
		}
		nextBinding = null ;
		return false ;		
	}

	@Override
	public Binding moveToNextBinding() {
		if ( hasNext() )
		{
			Binding r = nextBinding ;
			// Clearing the lookahead makes the next hasNextBinding call pull a fresh input binding
			// instead of returning this one again.
			nextBinding = null ;
			return r ;
		}
		throw new NoSuchElementException() ;
	}

	@Override
	protected void closeSubIterator() {
	}

	protected void releaseResources() {
	}

	@Override
	protected void details(IndentedWriter out, SerializationContext cxt)
	{
		out.print(Utils.className(this)) ;
		out.print(" ") ;
		// Prints the skolem IRI followed by its argument expressions in SPARQL form.
		out.print(FmtUtils.stringForURI(skolemVar.getIRI())) ;
		ExprUtils.fmtSPARQL(out, skolemVar.getArgs(), cxt) ;
	}
}
