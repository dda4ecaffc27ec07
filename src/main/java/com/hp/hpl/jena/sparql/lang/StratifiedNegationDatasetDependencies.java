/*
 * Pairs a subquery name with an insertion-ordered, duplicate-free set of graph names it reads; the
 * no-argument constructor leaves the name "unknown", and getDependencies returns the live set.
 */
package com.hp.hpl.jena.sparql.lang;

import java.util.LinkedHashSet;
import java.util.Set;

public class StratifiedNegationDatasetDependencies
{
		String graphName = "unknown";
		Set dependencies = new LinkedHashSet();

		public StratifiedNegationDatasetDependencies(String ds){
			graphName = ds;
		}

		public StratifiedNegationDatasetDependencies(){
		}

		public void addDependency(String dep){
			dependencies.add(dep);
		}
		public String getGraphName(){ return graphName; }
		public Set getDependencies(){ return dependencies; }
}
