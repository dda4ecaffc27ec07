/*
 * Detects a FILTER whose negated bound() test shares a variable with an OPTIONAL block that reads
 * a dataset named by an enclosing query. isValidQuery walks the pattern with a fresh visitor. As
 * the walk enters OPTIONAL and GRAPH elements, the visitor keeps stacks of the open optionals and
 * graph names and records the blocks that reach an enclosing dataset. Each FILTER is then compared
 * against the blocks recorded so far. Subquery graph dependencies are computed recursively and
 * cached by subquery URI for the life of one visitor.
 */
package com.hp.hpl.jena.sparql.lang;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.sparql.core.RecursiveElementVisitor;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.E_Bound;
import com.hp.hpl.jena.sparql.expr.E_LogicalNot;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprFunction;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class StratifiedNegationChecker
{
	private boolean isValid = true;
	private Query query = null;
	/**
	 * Dataset names from enclosing queries, matched with contains against graph URI strings.
	 */
	private Stack enclosingDatasetDefs = null; 
	public StratifiedNegationChecker(Query q,  Stack enclosingDs){
		query=q;
		enclosingDatasetDefs=enclosingDs;
	}

	/**
	 * Each call builds a new visitor, so no flags or cached dependencies carry over between calls.
	 */
	public boolean isValidQuery(){
		StratifiedNegationElementsVisitor v = new StratifiedNegationElementsVisitor(query, enclosingDatasetDefs);
		Element el = query.getQueryPattern();
		el.visit(v);
		boolean foundNonStratifiedNegation = v.foundNegatedOptBound();
		return !foundNonStratifiedNegation;
	}

 
	static class StratifiedNegationElementsVisitor extends RecursiveElementVisitor {

		boolean DEBUG=false;

		private Query query = null;
	 
		/**
		 * Dependency records for named subqueries, found by a linear scan on graph name; unnamed
		 * subqueries are never stored.
		 */
		private List memoize_dsDependencies = new ArrayList();

		private Stack enclosingDatasetDefs = null;

		/**
		 * Set by the first conflicting filter and never cleared, so one visitor answers for one
		 * walk.
		 */
		public boolean negatedOptBoundFound=false;
		public boolean foundNegatedOptBound(){
			return negatedOptBoundFound;
		}
	
		private StratifiedNegationElementsVisitor(Query q, Stack enclosingDs){
			super(new ElementVisitorBase());
			query=q;
			enclosingDatasetDefs=enclosingDs;
		}
	
		/**
		 * Graph name nodes of the open GRAPH elements, innermost on top; an empty stack means the
		 * default graph.
		 */
		Stack currentDataset = new Stack();
		
		
		/**
		 * Blocks that reach an enclosing dataset; a filter is checked only against entries added
		 * before it in the walk.
		 */
		List optionalStatements =  new ArrayList();

		@Override
		public void startElement(ElementTriplesBlock el) {
			if(DEBUG){
				System.out.println("vvvv ElementTriplesBlock: "+el.toString());
			}

		}
	
		/**
		 * Returns true if e holds a bound() call under an odd number of NOTs, pushing each such
		 * call onto found. FILTER(!bound(?x)) pushes bound(?x), FILTER(!!bound(?x)) pushes
		 * nothing, and FILTER(!(bound(?x) && ?y)) pushes bound(?x), because && passes the flipped
		 * flag on to its arguments.
		 */
		private boolean searchForBound(Expr e, boolean insideNot, Stack found){
			if(e.isConstant()){
				return false;
			} 
			if(e.isVariable()){
				return false;
			}
			if(e.isFunction()){
				if(e instanceof E_LogicalNot){
					E_LogicalNot enot = (E_LogicalNot)e;
					return searchForBound(enot.getArg(), !insideNot, found);
				} else {
					if(e instanceof E_Bound){
						if(insideNot){
							found.push(e); //capture the E_Bound function object
							return true;
						} else { 
							return false;
						}
					}
					//recurse into the function arguments
					ExprFunction efnc = (ExprFunction)e;
					boolean flag = false;
					// Arguments are numbered from 1, and the loop goes on after a hit so that
					// every negated bound() is collected.
					for(int i=1; i<=efnc.numArgs(); i++){
						Expr child = efnc.getArg(i);
						boolean nflag = searchForBound(child,insideNot, found);
						flag = flag  || nflag;
					}
					return flag;
				} 
			} else {
			//something I don't understand
				System.err.println("searchForBound(): What is this? "+e.toString());
				// An expression that is not a constant, variable or function prints a message and
				// ends the JVM.
				System.exit(-1);
			}
			return false;
		}
	
		@Override
		public void startElement(ElementFilter el) {
			Expr expr = el.getExpr();
    			Stack foundNotBound = new Stack(); // get a fresh collector each time
			boolean flag = searchForBound(expr, false, foundNotBound);
			if(flag){
				//Exit on first conflict
				while(!foundNotBound.isEmpty()){
					// One variable shared between the bound() call and anything in a recorded
					// block is enough. For example, OPTIONAL { ?s :p ?x } followed by
					// FILTER(!bound(?x)) shares ?x, so the query is marked invalid.
					Expr e = (Expr)foundNotBound.pop();
					Set bndVars = e.getVarsMentioned();
					Iterator it = optionalStatements.iterator();
					while(it.hasNext()){
						StratifiedNegationInfo sni =(StratifiedNegationInfo)it.next();  
						Element optEl = sni.getOptionalElement();
						Set optVars = optEl.varsMentioned();
						Set intersect = varSetIntersection(optVars, bndVars);
						if(intersect.size()>0){ 
							System.err.println("StratifiedNegationChecker(): Found instance of non-stratified negation!");
							System.err.println("\tFilter: "+el.toString()+"\n\tOptional: "+optEl.toString());
							negatedOptBoundFound=true;
							return;
						}
	
					}
				}
			}
			if(DEBUG){
				System.out.println("vvvv ElementFilter: "+el.toString());
			}
		}

		/**
		 * Returns the variables in both sets, in a's iteration order; the LinkedHashSet keeps each
		 * one once although both passes add it. Both sets must hold Var objects or the cast fails.
		 */
		private Set varSetIntersection(Set a, Set b){
			Set results = new LinkedHashSet();
			Iterator ai = a.iterator();
			while(ai.hasNext()){
				Var v = (Var)ai.next();
				if(b.contains(v)){
					results.add(v);
				}
			}
			Iterator bi = b.iterator();
			while(bi.hasNext()){
				Var v = (Var)bi.next();
				if(a.contains(v)){
					results.add(v);
				}
			}
			return results;
		}

		@Override
		public void startElement(ElementAssign el) {
			if(DEBUG){
				System.out.println("vvvv ElementAssign: "+el.toString());
			}
		}
		@Override
		public void startElement(ElementUnion el) {
			if(DEBUG){
				System.out.println("vvvv ElementUnion: "+el.toString());
			}
		}
		@Override
		public void startSubElement(ElementUnion el, Element subElt) {
			if(DEBUG){
				System.out.println("vvvv SubUnionElement: "+el.toString());
			}
		}
		@Override
		public void startElement(ElementDataset el) {
			if(DEBUG){
				System.out.println("vvvv ElementDataset: "+el.toString());
			}
		}
	
		/**
		 * Returns a copy of the cached dependencies for ns, so callers cannot change the cache, or
		 * null when nothing is cached.
		 */
		private List getDatasetDependencies(String ns){
			Iterator it = memoize_dsDependencies.iterator();
			while(it.hasNext()){
				StratifiedNegationDatasetDependencies sndd = (StratifiedNegationDatasetDependencies)it.next();
				if(sndd.getGraphName().equals(ns)){
					return new ArrayList(sndd.getDependencies());
				}
			}
			return null;
		}
		private void addDatasetDependencies(StratifiedNegationDatasetDependencies sndd){
			memoize_dsDependencies.add(sndd);
		}

		/**
		 * Collects the default and named graph URIs of a subquery, plus everything its default and
		 * named subqueries read, found by recursion. A null subquery yields null. Named results
		 * are cached, so a subquery shared by several parents is walked once, while unnamed ones
		 * are rebuilt on every call.
		 */
		private List getSubQueryDatasetDependencies(SubQuery sq){
			if(sq==null){return null;}

			String sqName = sq.getURI(); 
			if(sqName!=null){
				List memoized_deps = getDatasetDependencies(sqName);
				if(memoized_deps!=null){
					//return cached results
					return memoized_deps;
				}
			}
			// need to re-calculate
			StratifiedNegationDatasetDependencies sndd = null;
			if(sqName==null){
				sndd = new StratifiedNegationDatasetDependencies();
			} else {	
				sndd = new StratifiedNegationDatasetDependencies(sqName);
			}

		 

			//add graphname dependencies for the subquery
			Iterator it = sq.getGraphURIs().iterator();
			while(it.hasNext()){
				String s = (String)it.next();
				sndd.addDependency(s);
			}
			it = sq.getNamedGraphURIs().iterator();
			while(it.hasNext()){
				String s = (String)it.next();
				sndd.addDependency(s);
			}
			//add subquery dataset dependencies for the subquery
			it = sq.getDefaultSubQueries().iterator();
			while(it.hasNext()){
				SubQuery sub = (SubQuery)it.next();
				List deps = getSubQueryDatasetDependencies(sub);
				Iterator sit = deps.iterator();
				while(sit.hasNext()){
					String s = (String)sit.next();
					sndd.addDependency(s);
				} 
			} 
			it = sq.getNamedSubQueries().iterator();
			while(it.hasNext()){
				SubQuery sub = (SubQuery)it.next();
				List deps = getSubQueryDatasetDependencies(sub);
				Iterator sit = deps.iterator();
				while(sit.hasNext()){
					String s = (String)sit.next();
					sndd.addDependency(s);
				} 
			} 

			//Cache named results and return all dependencies
			if(sqName!=null){
				addDatasetDependencies(sndd);
			}
			// Prints the dependencies on each computation, whatever DEBUG holds.
			System.out.println("DatasetDependencies for :"+sqName);
			Iterator it2 = sndd.getDependencies().iterator();
			while(it2.hasNext()){
				String s = (String)it2.next();
				System.out.println("- "+s);
			}

			return new ArrayList(sndd.getDependencies());
		} 

		/**
		 * Tells whether reading graph ng (null for the default graph) reaches a dataset in
		 * enclosingDatasetDefs. The query must be a SubQuery, because it is cast to one.
		 */
		private boolean usesEnclosingDataset(Node ng){

			if(ng==null){
				// On Default Graph
				// - get the union of this queries
				//   default graphs and default set subqueries
				List defaultGraphs = query.getGraphURIs();
				// With enclosing stack {"g1"} and a query FROM "g2" that has a default subquery
				// built FROM "g1", this loop finds nothing. The subquery's dependencies then
				// contain "g1", so the result is true.
				if(defaultGraphs.size()>0){
					Iterator it = defaultGraphs.iterator();
					while(it.hasNext()){
						String ns = (String)it.next();
						if(enclosingDatasetDefs.contains(ns)){
							return true;
						}
					}
				}

				List defaultSubqueries = ((SubQuery)query).getDefaultSubQueries();
				if(defaultSubqueries.size()>0){
					Iterator it = defaultSubqueries.iterator();
					while(it.hasNext()){
						SubQuery sq = (SubQuery)it.next();
						List dsDeps = getSubQueryDatasetDependencies(sq);
						Iterator dsIter = dsDeps.iterator();
						while(dsIter.hasNext()){
							String d = (String)dsIter.next();
							if(enclosingDatasetDefs.contains(d)){
								return true;
							}
						}
						
					}
				}
				return false;
			} else {
				// A named graph is matched first by the string form of its node, then through each
				// named subquery whose URI equals that string. A name that matches neither way
				// gives false.
				String ngs = ng.toString();
				if(enclosingDatasetDefs.contains(ngs)){
					return true;
				}
			
				// On Named Graph
				// -  Is it one of the subqueries
				// - get the members of named subquery
				List defaultNamedSubqueries = ((SubQuery)query).getNamedSubQueries();
				if(defaultNamedSubqueries.size()>0){
					Iterator it = defaultNamedSubqueries.iterator();
					while(it.hasNext()){
						SubQuery sq = (SubQuery)it.next();
						if(ngs.equals(sq.getURI())){
							List dsDeps = getSubQueryDatasetDependencies(sq);
							Iterator dsIter = dsDeps.iterator();
							while(dsIter.hasNext()){
								String d = (String)dsIter.next();
								if(enclosingDatasetDefs.contains(d)){
									return true;
								}
							}
						}
					}
				}
			}	
			return false;
		}	

		@Override
		public void startElement(ElementOptional el) {
			// Records the innermost open graph name, or none at default graph level. Only blocks
			// reaching an enclosing dataset are stored, but every optional is pushed so that
			// endElement(ElementOptional) pops in step.
			StratifiedNegationInfo sni = new StratifiedNegationInfo();
			sni.setOptionalElement(el);
			Node ds = null;
			if(currentDataset.size()>0){
				ds =  (Node)currentDataset.peek();  // look at current dataset
				sni.setGraphName((Node)currentDataset.peek());
			} 
			if(usesEnclosingDataset(ds)){
				optionalStatements.add(sni); //collect those using the enclosing dataset
			}
			currentOptionalStatement.push(sni); //keep stack of how deeply we are nested

			if(DEBUG){
				System.out.println("vvvv ElementOptional: "+el.toString());
			}
		}

		Stack currentOptionalStatement = new Stack(); 

		@Override
		public void startElement(ElementGroup el) {
			if(DEBUG){
				System.out.println("vvvv ElementGroup: "+el.toString());
			}
		}
		@Override
		public void startSubElement(ElementGroup el, Element subElt) {
			if(DEBUG){
				System.out.println("vvvv SubGroupElement: "+el.toString());
			}
		}
		@Override
		public void startElement(ElementNamedGraph el) {
			if(DEBUG){
				System.out.println("vvvv ElementNamedGraph: "+el.toString());
			}
			// The name is pushed for every GRAPH, inside an optional or not, so nested optionals
			// see their graph.
			Node name = el.getGraphNameNode();
			currentDataset.push(name);
			if(currentOptionalStatement.size()>0){
				//find if the next-level optional wants to use this dataset
				if(usesEnclosingDataset(name)){
					// The GRAPH element itself is stored, so later filters are matched against the
					// variables of this block, with the innermost open optional kept as its
					// parent.
					StratifiedNegationInfo pni = (StratifiedNegationInfo)currentOptionalStatement.peek(); //find parent NegationInfo
					StratifiedNegationInfo sni = new StratifiedNegationInfo();
					sni.setGraphName(name); //set the graph name for the new one
					sni.setOptionalElement(el);
					sni.setParentOptionalElement(pni.getOptionalElement());
					optionalStatements.add(sni);
				}
			}
		}
		@Override
		public void startElement(ElementService el) {
			if(DEBUG){
				System.out.println("vvvv ElementService: "+el.toString());
			}
		}
		@Override
		public void startElement(ElementSubQuery el) {
			if(DEBUG){
				System.out.println("vvvv ElementSubQuery: "+el.toString());
			}
		}
		@Override
		public void endElement(ElementTriplesBlock el) {
			if(DEBUG){
				System.out.println("^^^^ ElementTriplesBlock: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementFilter el) {
			if(DEBUG){
				System.out.println("^^^^ ElementFilter: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementAssign el) {
			if(DEBUG){
				System.out.println("^^^^ ElementAssign: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementUnion el) {
			if(DEBUG){
				System.out.println("^^^^ ElementUnion: "+el.toString());
			}
		}

		@Override
		public void endSubElement(ElementUnion el, Element subElt) {
			if(DEBUG){
				System.out.println("^^^^ SubUnionElement: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementDataset el) {
			if(DEBUG){
				System.out.println("^^^^ ElementDataset: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementOptional el) {
			// Start and end calls must stay balanced, or a GRAPH would take the wrong optional as
			// its parent.
			currentOptionalStatement.pop();
			if(DEBUG){
				System.out.println("^^^^ ElementOptional: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementGroup el) {
			if(DEBUG){
				System.out.println("^^^^ ElementGroup: "+el.toString());
			}
		}
		@Override
		public void endSubElement(ElementGroup el, Element subElt) {
			if(DEBUG){
				System.out.println("vvvv SubGroupElement: "+el.toString());
			}
		}
		@Override
		public void endElement(ElementNamedGraph el) {
			// Restores the outer graph for optionals visited later.
			Node n = (Node)currentDataset.pop();
			if(DEBUG){
				System.out.println("\tpopped "+ n.toString());
			}
			if(DEBUG){
				System.out.println("^^^^ ElementNamedGraph: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementService el) {
			if(DEBUG){
				System.out.println("^^^^ ElementService: "+el.toString());
			}
		}

		@Override
		public void endElement(ElementSubQuery el) {
			if(DEBUG){
				System.out.println("^^^^ ElementSubQuery: "+el.toString());
			}
		}
	}
}
