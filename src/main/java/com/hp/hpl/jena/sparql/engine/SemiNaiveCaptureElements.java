/*
 * Collects the triple patterns of a query pattern that read a given recursive graph, and records
 * for each one the GRAPH element that encloses it, or null when the match comes from the default
 * graphs. getReleventElements builds the visitor, has the element tree visit it, and fills the
 * caller's list and map in place. The visitor keeps two stacks that move together. currentDataset
 * holds the graph nodes visible at the current point: the default graphs at the bottom, plus one
 * single-name list for each open GRAPH element. currentNamedGraphElement holds the open GRAPH
 * elements themselves. Only plain triples blocks are matched against the top of these stacks;
 * every other element type just prints a trace when DEBUG is set.
 */
package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.RecursiveElementVisitor;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementFetch;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SemiNaiveCaptureElements  {

    public SemiNaiveCaptureElements() {  }

    /**
     * Returns the same list object it was given as capturedElements. Matches are only appended to
     * it and put into tripleMap, so a list or map that is reused keeps gathering entries across
     * calls.
     */
    public static List getReleventElements(Element e, List defaultGraphs,
                                           String recursiveGraph,
                                           List capturedElements,
                                           Map tripleMap) {
        RecursiveElementVisitor v =
            new SemiNaiveCaptureElementsVisitor(defaultGraphs,
                                                recursiveGraph,
                                                capturedElements,
                                                tripleMap);
        e.visit(v);
        return capturedElements;
    }

    static class SemiNaiveCaptureElementsVisitor extends RecursiveElementVisitor {

        /**
         * When true, every start and end hook prints a trace line to standard output.
         */
        boolean DEBUG = false;
        /**
         * This is the caller's capturedElements list. It receives Triple objects in the order the
         * triples blocks are visited, and a triple that occurs twice is added twice.
         */
        List foundElements = null;
        /**
         * List of default graph nodes, may be null
         */
        List defaultDatasets = null;
        /**
         * URI string of recursive dataset
         */
        String recursiveDataset = null;
        /**
         * map of triples to containing named graph element, or to null for a default graph
         */
        Map tripleMap = null;
        /**
         * Each entry is a List of Node. The top entry is the set of graphs that a triples block at
         * the current point of the walk reads.
         */
        Stack currentDataset = new Stack();
        /**
         * Holds one entry for each GRAPH element that is currently open, so the top entry is the
         * innermost one.
         */
        Stack currentNamedGraphElement = new Stack();

        public SemiNaiveCaptureElementsVisitor(List dfltUris,
                                               String recUri,
                                               List lst,
                                               Map tMap) {
            // RecursiveElementVisitor drives the walk and calls the startElement and endElement
            // hooks below. The stacks depend on each GRAPH element's start hook running before,
            // and its end hook running after, the elements in its body.
            super(new ElementVisitorBase());
            foundElements = lst;
            defaultDatasets = dfltUris;
            recursiveDataset = recUri;
            tripleMap = tMap;
            // With no default graphs an empty list is pushed, so a triples block outside every
            // GRAPH element matches nothing.
            currentDataset.push(defaultDatasets != null ? defaultDatasets : new ArrayList());
        }

        /**
         * Compares each node's toString() with uri by string equality and stops at the first
         * match. An empty list gives false, and so does a null uri, because equals(null) is false.
         * Every element of the list must be a Node, or the cast fails.
         */
        static boolean listContainsDataset(List l, String uri) {
            Iterator iter = l.iterator();
            while (iter.hasNext()) {
                Node n = (Node)iter.next();
                if (n.toString().equals(uri)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void startElement( ElementTriplesBlock el ) {
            if (DEBUG) System.out.println("vvvv ElementTriplesBlock: " + el.toString());
            // This peek always has an entry, because the constructor pushes a base entry and each
            // GRAPH start pushes one that its end pops. For example, with default graphs [<r>] and
            // recursive URI "r", a top-level block matches when r's toString() equals "r", but a
            // block inside GRAPH <g> does not.
            List l = (List)currentDataset.peek();
            if (listContainsDataset(l,recursiveDataset)) {
                Iterator iter = el.getPattern().iterator();
                while (iter.hasNext()) {
                    Triple t = (Triple)iter.next();
                    foundElements.add(t);
                    // When the match comes from the default graphs there is no enclosing GRAPH
                    // element, and the triple maps to null.
                    tripleMap.put(t,currentNamedGraphElement.isEmpty() ? null : currentNamedGraphElement.peek());
                }
            }
        }

        @Override
        public void startElement( ElementFilter el ) {
            if (DEBUG) System.out.println("vvvv ElementFilter: " + el.toString());
        }

        @Override
        public void startElement( ElementAssign el ) {
            if (DEBUG) System.out.println("vvvv ElementAssign: " + el.toString());
        }

        @Override
        public void startElement( ElementUnion el ) {
            if (DEBUG) System.out.println("vvvv ElementUnion: " + el.toString());
        }

        @Override
        public void startSubElement( ElementUnion el, Element subElt ) {
            if (DEBUG) System.out.println("vvvv SubUnionElement: " + el.toString());
        }

        @Override
        public void startElement( ElementDataset el ) {
            if (DEBUG) System.out.println("vvvv ElementDataset: " + el.toString());
        }

        @Override
        public void startElement( ElementOptional el ) {
            if (DEBUG) System.out.println("vvvv ElementOptional: " + el.toString());
        }

        @Override
        public void startElement( ElementGroup el ) {
            if (DEBUG) System.out.println("vvvv ElementGroup: " + el.toString());
        }

        @Override
        public void startSubElement( ElementGroup el, Element subElt ) {
            if (DEBUG) System.out.println("vvvv SubGroupElement: " + el.toString());
        }

        @Override
        public void startElement( ElementNamedGraph el ) {
            if (DEBUG) System.out.println("vvvv ElementNamedGraph: " + el.toString());
            // The GRAPH name is pushed as the only visible dataset, which hides the default graphs
            // for the body. Nested GRAPH elements shadow the outer one until their own end hook
            // runs.
            List l = new ArrayList();
            l.add( el.getGraphNameNode() );
            currentDataset.push(l);
            if (DEBUG) System.out.println("\tpushed " + currentDataset.peek().toString());
            currentNamedGraphElement.push(el);
        }

        @Override
        public void startElement( ElementFetch el ) {
            if (DEBUG) System.out.println("vvvv ElementFetch: " + el.toString());
        }

        @Override
        public void startElement( ElementService el ) {
            if (DEBUG) System.out.println("vvvv ElementService: " + el.toString());
        }

        @Override
        public void startElement( ElementPathBlock el ) {
            // Path blocks only print a trace, so their patterns never reach foundElements or
            // tripleMap.
            if (DEBUG) System.out.println("vvvv ElementPathBlock: " + el.toString());
        }

        @Override
        public void startElement( ElementSubQuery el ) {
            if (DEBUG) System.out.println("vvvv ElementSubQuery: " + el.toString());
        }

        @Override
        public void endElement( ElementTriplesBlock el ) {
            if (DEBUG) System.out.println("^^^^ ElementTriplesBlock: " + el.toString());
        }

        @Override
        public void endElement( ElementFilter el ) {
            if (DEBUG) System.out.println("^^^^ ElementFilter: " + el.toString());
        }

        @Override
        public void endElement( ElementAssign el ) {
            if (DEBUG) System.out.println("^^^^ ElementAssign: " + el.toString());
        }

        @Override
        public void endElement( ElementUnion el ) {
            if (DEBUG) System.out.println("^^^^ ElementUnion: " + el.toString());
        }

        @Override
        public void endSubElement( ElementUnion el, Element subElt ) {
            if (DEBUG) System.out.println("^^^^ SubUnionElement: " + el.toString());
        }

        @Override
        public void endElement( ElementDataset el ) {
            if (DEBUG) System.out.println("^^^^ ElementDataset: " + el.toString());
        }

        @Override
        public void endElement( ElementOptional el ) {
            if (DEBUG) System.out.println("^^^^ ElementOptional: " + el.toString());
        }

        @Override
        public void endElement( ElementGroup el ) {
            if (DEBUG) System.out.println("^^^^ ElementGroup: " + el.toString());
        }

        @Override
        public void endSubElement( ElementGroup el, Element subElt ) {
            if (DEBUG) System.out.println("vvvv SubGroupElement: " + el.toString());
        }

        @Override
        public void endElement( ElementNamedGraph el ) {
            // The pop restores the enclosing view, which is either the outer GRAPH name or the
            // default graphs. The loop that follows only prints debug output.
            List l = (List)currentDataset.pop();
            Iterator iter = l.iterator();
            while (iter.hasNext()) {
                Node n = (Node)iter.next();
                if (DEBUG) System.out.println("\tpopped " + n.toString());
            }
            if (currentDataset.size() > 0) {
                if (DEBUG) System.out.println("\tremaining " + currentDataset.peek().toString());
            }
            // The size check keeps an unmatched end call from throwing on an empty stack.
            if (currentNamedGraphElement.size() > 0) {
                currentNamedGraphElement.pop();
            }
            if (DEBUG) System.out.println("^^^^ ElementNamedGraph: " + el.toString());
        }

        @Override
        public void endElement( ElementFetch el ) {
            if (DEBUG) System.out.println("^^^^ ElementFetch: " + el.toString());
        }

        @Override
        public void endElement( ElementService el ) {
            if (DEBUG) System.out.println("^^^^ ElementService: " + el.toString());
        }

        @Override
        public void endElement( ElementPathBlock el ) {
            if (DEBUG) System.out.println("^^^^ ElementPathBlock: " + el.toString());
        }

        @Override
        public void endElement( ElementSubQuery el ) {
            if (DEBUG) System.out.println("^^^^ ElementSubQuery: " + el.toString());
        }
    }
}
