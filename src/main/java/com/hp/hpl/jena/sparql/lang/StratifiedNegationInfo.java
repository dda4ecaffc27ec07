/*
 * Holds what the checker records for an OPTIONAL or GRAPH block: its element, its graph name node
 * (null on the default graph) and, for a GRAPH inside an optional, that optional as its parent,
 * set through plain setters.
 */
package com.hp.hpl.jena.sparql.lang;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.syntax.Element;

public class StratifiedNegationInfo
{
	Node graphName=null;
	Element optionalElement=null;
	Element boundElement=null;
	Element parentOptionalElement=null;

	public void setGraphName(Node gn){
		graphName=gn;
	}
	public void setOptionalElement(Element el){
		optionalElement=el;
	}
	public void setParentOptionalElement(Element el){
		parentOptionalElement=el;
	}
	public void setBoundElement(Element el){
		boundElement=el;
	}

	public Node getGraphName(){
		return graphName;
	}
	public Element getOptionalElement(){
		return optionalElement;
	}
	public Element getParentOptionalElement(){
		return parentOptionalElement;
	}
	public Element getBoundElement(){
		return boundElement;
	}
}
