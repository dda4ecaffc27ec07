/*
 * Builds the query pattern for one semi-naive step over a recursive view. For each triple in the
 * replacement list, it copies the pattern, removes that triple from where it appears, and reads it
 * instead from a delta graph named by the replacement dataset URI; the copies are then joined in a
 * union. Two recursive walks with the same dispatch shape do this work: the rewrite methods copy
 * the tree and drop the current triple, and the capture methods copy the tree but keep only the
 * current triple in triple blocks. Both walks depend on the shared currentTripleIndex, which
 * rewriteQueryPattern sets before each walk.
 */
package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.TriplePath;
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ElementRewriter rewrites the given query pattern for the semi-naive
 * iterative evaluation of recursive views.
 */
public class ElementRewriter 
{

  /**
   * triplesToNamedGraphElems maps each triple to the GRAPH element holding it, or to null when it
   * is read from the default graphs. Both the triples and the elements are matched by identity
   * (==), so they must be the same objects that appear in the pattern.
   */
  private String recursiveDataset = null;
  /**
   * URI string of the delta graph; every inserted GRAPH element is named with Node.createURI of
   * this value.
   */
  private String replacementDataset = null;
  /**
   * Triples whose delta is substituted, one union branch each; they are compared by == against
   * pattern triples, so they must be the very Triple objects of the pattern.
   */
  private List triplesToReplace = null;
  private Map triplesToNamedGraphElems = null;
  /**
   * Position in triplesToReplace of the triple handled by the current walk; it stays -1 until
   * rewriteQueryPattern sets it, and the triple-block, GRAPH and captureQueryPattern methods read
   * it.
   */
  private int currentTripleIndex = -1;

  /**
   * Keeps references to the given list and map rather than copies, so later changes made by the
   * caller affect the rewriting.
   */
  public ElementRewriter(String recurseDataset, String replaceDataset, List triples, Map triplesMap) {
    recursiveDataset = recurseDataset;
    replacementDataset = replaceDataset;
    triplesToReplace = triples;
    triplesToNamedGraphElems = triplesMap;
    currentTripleIndex = -1;
  }


  /**
   * Returns a union with one branch per triple to replace. For example, with the default-graph
   * pattern { t1 . t2 } and triples [t1, t2], branch 0 is { GRAPH <delta> { t1 } { t2 } } and
   * branch 1 is { GRAPH <delta> { t2 } { t1 } }.
   */
  public Element rewriteQueryPattern(Element elt) {


    // With no triples there is no delta branch, so the input element itself is returned instead of
    // an empty union.
    if (triplesToReplace.size() == 0) return elt;   // don't change anything
    ElementUnion newUnionElem = new ElementUnion();

    System.out.println("Rewriting query for "+recursiveDataset+" delta.");
    System.out.println("QUERY:\n"+elt.toString());

    // one rewritten branch per triple to replace, combined in a union
    for (int i=0; i<triplesToReplace.size(); i++) {

      // Must be set before rewrite, because rewriteTriplesBlock and rewriteNamedGraph read it to
      // choose which triple to swap.
      currentTripleIndex = i;  // used by rewriteNamedGraph()
      Element newElem = rewrite(elt); // start recursion
      // Each branch is wrapped in its own group, so every arm of the union is a group pattern.
      ElementGroup newElemGrp = new ElementGroup();
      newElemGrp.addElement(newElem);
      newUnionElem.addElement(newElemGrp); 
    }
    System.out.println("REWRITTEN QUERY:\n"+newUnionElem.toString());
    return newUnionElem;
  }


  /**
   * Dispatches on the element's runtime type to the matching rewrite method, which builds new
   * container elements while the children are rewritten recursively.
   */
  public Element rewrite(Element elt) {

    if (elt instanceof ElementUnion) 
      return rewriteUnion((ElementUnion) elt);

    if (elt instanceof ElementGroup) 
      return rewriteGroup((ElementGroup) elt);

    if (elt instanceof ElementNamedGraph) 
      return rewriteNamedGraph((ElementNamedGraph) elt);

    if (elt instanceof ElementService) 
      return rewriteService((ElementService) elt);

    if (elt instanceof ElementFetch) 
      return rewriteFetch((ElementFetch) elt);

    if (elt instanceof ElementTriplesBlock) 
      return rewriteTriplesBlock((ElementTriplesBlock) elt);

    if (elt instanceof ElementPathBlock) 
      return rewritePathBlock((ElementPathBlock) elt);

    if (elt instanceof ElementSubQuery) 
      return rewriteSubQuery((ElementSubQuery) elt);

    if (elt instanceof ElementAssign)
      return rewriteAssign((ElementAssign) elt);

    if (elt instanceof ElementOptional)
      return rewriteOptional((ElementOptional) elt);

    if (elt instanceof ElementFilter)
      return rewriteFilter((ElementFilter) elt);

    if (elt instanceof ElementDataset)
      return rewriteDataset((ElementDataset) elt);

    System.out.println("YIKES! What type is this Element?");

    // Any other element kind is reported on standard output and yields null, which a calling group
    // or union walk passes on to addElement.
    return null;
  }

  /**
   * Copies the block without the current triple. If the triple was here and the map gives it no
   * GRAPH element, the result is a group holding a delta GRAPH with that triple, followed by the
   * trimmed block.
   */
  public Element rewriteTriplesBlock(ElementTriplesBlock el) {
    ElementTriplesBlock newTriplesBlock = new ElementTriplesBlock();
    Triple currentTriple = (Triple) triplesToReplace.get(currentTripleIndex);
    Element currentElem = (Element) triplesToNamedGraphElems.get(currentTriple);

    boolean currentTripleSeen = false;
    Iterator iter = el.getPattern().iterator();
    while (iter.hasNext()) {
      Triple t = (Triple) iter.next();


      // Identity comparison: a different Triple object with equal terms is kept in the copy.
      if (t == currentTriple) {
        // the current triple is dropped here; its delta data is
        // brought in by rewriteNamedGraph(), or below for a default graph
        currentTripleSeen = true;
      } else {
        newTriplesBlock.addTriple(t);
      }
    }
    // A triple read from the default graphs has no GRAPH element, so the delta graph holding it
    // is grouped with the block here.
    if (currentTripleSeen && currentElem == null) {
      ElementGroup newGroup = new ElementGroup();
      // The delta graph comes first and holds captureTriplesBlock(el), which is only the current
      // triple, taken from the original block rather than from the trimmed copy.
      newGroup.addElement(new ElementNamedGraph(Node.createURI(replacementDataset), captureTriplesBlock(el)));
      newGroup.addElement(newTriplesBlock);
      return newGroup;
    }
    // When the triple lies inside a GRAPH element, only the trimmed block is returned here;
    // rewriteNamedGraph adds the delta graph at that level.
    return newTriplesBlock;
  }
  public Element rewritePathBlock(ElementPathBlock el) {

    System.err.println("rewritePathBlock() does not do deep copy of TriplePaths!");

    // The same TriplePath objects go into the new block and none is dropped, so triples written as
    // paths are never swapped for their delta.
    ElementPathBlock newElem = new ElementPathBlock();
    Iterator it = el.getPattern().iterator();
    while( it.hasNext() ) {
      TriplePath tp = (TriplePath) it.next();
      newElem.addTriplePath(tp);
    }
    return newElem;
  }


  public Element rewriteFilter(ElementFilter el) {
    // The new filter shares the original expression object.
    return new ElementFilter(el.getExpr());
  }

  public Element rewriteAssign(ElementAssign el) {

    System.err.println("WARN: May not correctly handle ASSIGN for semi-naive evaluation!");

    // Variable and expression are the original objects, placed in a fresh element.
    return new ElementAssign(el.getVar(), el.getExpr());
  }

  public Element rewriteUnion(ElementUnion el) {

    // Each arm is rewritten in its original order, giving one result per arm.
    ElementUnion newUnion = new ElementUnion();

    Iterator iter = el.getElements().listIterator();
    while (iter.hasNext()) {
      Element e = (Element) iter.next();
      Element newElem = rewrite(e);
      newUnion.addElement(newElem);
    }

    return newUnion;
  }

  public Element rewriteGroup(ElementGroup el) {

    // Children keep their order, and each one is replaced by its rewritten form.
    ElementGroup newGroup = new ElementGroup();

    Iterator iter = el.getElements().iterator();
    while (iter.hasNext()) {
      Element e = (Element) iter.next();
      Element newElem = rewrite(e);
      newGroup.addElement(newElem);
    }

    return newGroup;
  }


  public Element rewriteOptional(ElementOptional el) {

    // The optional body is rewritten with the same current triple; a missing body gives null.
    Element optElem = el.getOptionalElement();
    if (optElem != null) {

      Element newOptElem = rewrite(optElem);
      return new ElementOptional(newOptElem);

    } else {
      System.out.println("Yikes! rewriteOptional() on an ElementOptional without an element!");
      return null;
    }


  }




  public Element rewriteDataset(ElementDataset el) {
    // The new element refers to the same DatasetGraph; only its pattern is rewritten.
    DatasetGraph dsg = el.getDataset();
    Element pattern = el.getPatternElement();
    if (pattern != null) {
      Element newPattern = rewrite(pattern);
      return new ElementDataset(dsg, newPattern);
    } else {
      System.err.println("Yikes! rewriteDataset() on a null query pattern!");
      return null;
    }
  }


  /**
   * If this GRAPH element holds the current triple, it returns a group of the delta graph followed
   * by the rewritten graph. For example, GRAPH ?g { t1 . t2 } with current t1 gives { GRAPH
   * <delta> { t1 } GRAPH ?g { t2 } }.
   */
  public Element rewriteNamedGraph(ElementNamedGraph el) {

    // For each named graph, check whether it is the named graph of the
    // current triple.  If not, simply recurse.  If it is, the rewritten
    // graph is grouped with a copy of its pattern over the delta dataset.

    Triple currentTriple = (Triple) triplesToReplace.get(currentTripleIndex);
    // Null when the current triple is read from the default graphs, so then no GRAPH element
    // matches below.
    Element currentElem = (Element) triplesToNamedGraphElems.get(currentTriple);

    Node graphName = el.getGraphNameNode();
    Element graphElem = el.getElement();

    // step 1: create the new element
    if (graphElem != null) {
      // still recurse in case there are multiple recursive graphs within this one

      Element newGraphElem = rewrite(graphElem);
      Element newNamedGraph = new ElementNamedGraph(graphName, newGraphElem);


    // step 2: put it together
    // first check to see if this one has the data for the current delta or not
      if (currentElem == el) {  // yes, bring in the delta in this case

        ElementGroup newGroup = new ElementGroup();
        // The delta graph takes the place of the original graph name, so the current triple is
        // matched only against the delta data.
        Node deltaName = Node.createURI(replacementDataset);
        // Captured from the original body graphElem, not from newGraphElem, because the rewritten
        // copy no longer contains the current triple.
        Element deltaTriplesBlock = capture(graphElem);
        ElementNamedGraph deltaNamedGraph = new ElementNamedGraph(deltaName, deltaTriplesBlock);
        newGroup.addElement(deltaNamedGraph);
        // The delta graph is added before the rewritten original graph.
        newGroup.addElement(newNamedGraph);
        return newGroup;

      } else {  // just leave it as usual

        return newNamedGraph;
    }

    } else {
      System.err.println("Yikes! rewriteNamedGraph() of a ElementNamedGraph with no element!");
      return null;
    }

  }

  /**
   * The service node is kept, and the body is rewritten like any other pattern; a missing body
   * gives null.
   */
  public Element rewriteService(ElementService el) {

    System.err.println("WARN: May not correctly handle SERVICE for semi-naive evaluation!");

    Node serviceNode = el.getServiceNode();
    Element serviceElement = el.getElement();
    if (serviceElement != null) {
      Element newElem = rewrite(serviceElement);
      return new ElementService(serviceNode, newElem);
    } else {
      System.err.println("Yikes! rewriteService() of an ElementService with no element!");
      return null;
    }
  }

  public Element rewriteFetch(ElementFetch el) {
    System.err.println("WARN: May not correctly handle FETCH for semi-naive evaluation!");

    Node fetchNode = el.getFetchNode();
    // Only the fetch node is carried over, to a new element.
    return new ElementFetch(fetchNode);
  }


  public Element rewriteSubQuery(ElementSubQuery el) {
    System.err.println("WARN: May not correctly handle SUBQUERY for semi-naive evaluation!");

    // The same Query object is wrapped, so triples inside the subquery are neither dropped nor
    // swapped.
    return new ElementSubQuery(el.getQuery());
  }


  /**
   * Depends on currentTripleIndex having been set; at the constructor's -1 the List.get call
   * throws IndexOutOfBoundsException.
   */
  public Element captureQueryPattern(Element elt) {
    // keeps only the current triple of the query pattern

    Triple t = (Triple) triplesToReplace.get(currentTripleIndex);

    System.out.println("Capturing query for delta on "+t.toString());
    Element newElem = capture(elt); // start recursion
    return newElem;
  }



  /**
   * Same dispatch as rewrite, but the result keeps the tree's shape and, in triple blocks, only
   * the current triple; unknown kinds also yield null.
   */
  public Element capture(Element elt) {
    if (elt instanceof ElementUnion) 
      return captureUnion((ElementUnion) elt);

    if (elt instanceof ElementGroup) 
      return captureGroup((ElementGroup) elt);

    if (elt instanceof ElementNamedGraph) 
      return captureNamedGraph((ElementNamedGraph) elt);

    if (elt instanceof ElementService) 
      return captureService((ElementService) elt);

    if (elt instanceof ElementFetch) 
      return captureFetch((ElementFetch) elt);

    if (elt instanceof ElementTriplesBlock) 
      return captureTriplesBlock((ElementTriplesBlock) elt);

    if (elt instanceof ElementPathBlock) 
      return capturePathBlock((ElementPathBlock) elt);

    if (elt instanceof ElementSubQuery) 
      return captureSubQuery((ElementSubQuery) elt);

    if (elt instanceof ElementAssign)
      return captureAssign((ElementAssign) elt);

    if (elt instanceof ElementOptional)
      return captureOptional((ElementOptional) elt);

    if (elt instanceof ElementFilter)
      return captureFilter((ElementFilter) elt);

    if (elt instanceof ElementDataset)
      return captureDataset((ElementDataset) elt);
		

    System.out.println("YIKES! What type is this Element?");
    return null;
  }



  /**
   * Keeps only triples identical (==) to the current one, so a block that does not hold it becomes
   * an empty block.
   */
  public Element captureTriplesBlock(ElementTriplesBlock el) {
    ElementTriplesBlock newTriplesBlock = new ElementTriplesBlock();
    Triple currentTriple = (Triple) triplesToReplace.get(currentTripleIndex);

    Iterator iter = el.getPattern().iterator();
    while (iter.hasNext()) {
      Triple t = (Triple) iter.next();
      if (t == currentTriple) {
        newTriplesBlock.addTriple(t);
      } 
    }
    return newTriplesBlock;
  }


  public Element captureFilter(ElementFilter el) {

    // Filters are kept in captured copies, so conditions within the captured scope still constrain
    // the delta data.
    return new ElementFilter(el.getExpr());
  }


  public Element captureAssign(ElementAssign el) {

    System.err.println("WARN: May not correctly handle ASSIGN for semi-naive evaluation!");

    return new ElementAssign(el.getVar(), el.getExpr());
  }


  public Element captureUnion(ElementUnion el) {

    // Every arm is captured, so arms without the current triple become empty-block patterns rather
    // than being removed.
    ElementUnion newUnion = new ElementUnion();

    Iterator iter = el.getElements().listIterator();
    while (iter.hasNext()) {
      Element e = (Element) iter.next();
      Element newElem = capture(e);
      newUnion.addElement(newElem);
    }

    return newUnion;
  }

  public Element captureGroup(ElementGroup el) {
    // Children are captured in order, keeping group structure around the single remaining triple.
    ElementGroup newGroup = new ElementGroup();
    
    Iterator iter = el.getElements().iterator();
    while (iter.hasNext()) {
      Element e = (Element) iter.next();
      Element newElem = capture(e);
      newGroup.addElement(newElem);
    }
      
    return newGroup;
  }



  public Element captureOptional(ElementOptional el) {

    // The optional body is captured; a missing body gives null.
    Element optElem = el.getOptionalElement();
    if (optElem != null) {

      Element newOptElem = capture(optElem);
      return new ElementOptional(newOptElem);

    } else {
      System.out.println("Yikes! captureOptional() on an ElementOptional without an element!");
      return null;
    }


  }




  public Element captureDataset(ElementDataset el) {
    // The DatasetGraph is reused, and only the pattern is captured.
    DatasetGraph dsg = el.getDataset();
    Element pattern = el.getPatternElement();
    if (pattern != null) {
      Element newPattern = capture(pattern);
      return new ElementDataset(dsg, newPattern);
    } else {
      System.err.println("Yikes! captureDataset() on a null query pattern!");
      return null;
    }
  }



  /**
   * The graph name is kept. From rewriteNamedGraph this runs only on GRAPH elements nested inside
   * the outer body, whose own name is replaced there by the delta name.
   */
  public Element captureNamedGraph(ElementNamedGraph el) {

    Node graphName = el.getGraphNameNode();
    Element graphElem = el.getElement();

    if (graphElem != null) {

      // still recurse in case there are multiple recursive graphs within this one

      Element newGraphElem = capture(graphElem);
      return new ElementNamedGraph(graphName, newGraphElem);

    } else {
      System.err.println("Yikes! captureNamedGraph() of a ElementNamedGraph with no element!");
      return null;
    }

  }




  public Element captureService(ElementService el) {

    System.err.println("WARN: May not correctly handle SERVICE for semi-naive evaluation!");

    Node serviceNode = el.getServiceNode();
    Element serviceElement = el.getElement();
    if (serviceElement != null) {
      Element newElem = capture(serviceElement);
      return new ElementService(serviceNode, newElem);
    } else {
      System.err.println("Yikes! captureService() of an ElementService with no element!");
    }
    // Unlike the other capture methods, this null for a missing body is returned after the if-else
    // rather than inside it.
    return null;
  }


  public Element captureFetch(ElementFetch el) {
    System.err.println("WARN: May not correctly handle FETCH for semi-naive evaluation!");

    Node fetchNode = el.getFetchNode();
    // Only the fetch node is carried over, as in rewriteFetch.
    return new ElementFetch(fetchNode);
  }


  public Element capturePathBlock(ElementPathBlock el) {

    System.err.println("capturePathBlock() does not do deep copy of TriplePaths!");

    // Path triples are copied by reference and all are kept, since no current-triple check is made
    // on paths.
    ElementPathBlock newElem = new ElementPathBlock();
    Iterator it = el.getPattern().iterator();
    while( it.hasNext() ) {
      TriplePath tp = (TriplePath) it.next();
      newElem.addTriplePath(tp);
    }
    return newElem;
  }


  public Element captureSubQuery(ElementSubQuery el) {
    System.err.println("WARN: May not correctly handle SUBQUERY for semi-naive evaluation!");

    // The subquery is wrapped unchanged, so capture keeps all of its triples.
    return new ElementSubQuery(el.getQuery());
  }


}
