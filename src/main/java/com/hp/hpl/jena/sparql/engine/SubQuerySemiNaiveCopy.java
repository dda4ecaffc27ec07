/*
 * Copies a SubQuery in the same way as SubQueryCopy, and additionally rewrites its recursive-union
 * members for semi-naive evaluation when a delta dataset is given. startVisit keeps the URI of the
 * source. visitRecursiveUnionResultForm copies each member and then, if the member uses the URI of
 * the recursive query, runs SemiNaiveCaptureElements over the member's pattern. It passes the
 * captured triples and their map to ElementRewriter, and replaces the member's pattern with the
 * result. SemiNaiveQueryGenerator calls getCopiedSubQuery and treats a null result as meaning the
 * rewrite was not possible.
 */
package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryVisitor;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.sparql.core.Prologue;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.syntax.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * computes semi-naive evaluation of
 * recursion in SPARQL+recursive-union:
 * takes a sub-query and a dataset and produces
 * the "rewritten" query or returns null
 * if not possible
 */
public class SubQuerySemiNaiveCopy implements QueryVisitor {

    /**
     * As in SubQueryCopy, this is the source query in the caller's instance and the target in the
     * visitor that getCopiedSubQuery creates.
     */
    private SubQuery query2 = null;
    /**
     * Stays null when the single-argument constructor is used. Rewriting happens only in a visitor
     * that holds a non-null value here.
     */
    private String deltaDataset = null;

    /**
     * constructor without a delta dataset.
     */
    public SubQuerySemiNaiveCopy(Query query2) {
        this.query2 = (SubQuery)query2;
    }

    public SubQuerySemiNaiveCopy(Query query2, String deltaDS) {
        this.query2 = (SubQuery)query2;
        deltaDataset = deltaDS;
    }

    /**
     * get a semi-naive equivalent of the sub-query
     * or return null if not possible
     */
    public SubQuery getCopiedSubQuery() {
        SubQuery query1 = new SubQuery();
        // The visitor is given this instance's deltaDataset, because visitRecursiveUnionResultForm
        // reads it from the visitor, not from the outer instance.
        SubQuerySemiNaiveCopy visitor = new SubQuerySemiNaiveCopy(query1, deltaDataset);
        try {
            query2.visit(visitor);
        } catch (Exception ex) { 
            System.err.println("SubQuerySemiNaiveCopy: exception: "+ex.toString()); 
            return null;
        }
        return visitor.query2;
    }

    public void startVisit(Query query1) {
        SubQuery squery1 = (SubQuery)query1;
        // The target keeps the source's URI. visitRecursiveUnionResultForm reads that URI as the
        // name of the recursive graph when the copy is later rewritten.
        query2.setURI(squery1.getURI());
    }

    public void visitResultForm(Query query1) {
        query2.setQueryType(query1.getQueryType());
    }

    public void visitPrologue(Prologue query1) {
        query2.setPrefixMapping(query1.getPrefixMapping());
    }

    public void visitSelectResultForm(Query query1) {
        query2.setDistinct(query1.isDistinct());
        query2.setQueryResultStar(query1.isQueryResultStar());
        if (query1.getProject().size() > 0) {
            query2.getProject().addAll(query1.getProject());
        }
    }

    public void visitConstructResultForm(Query query1) {
        query2.setConstructTemplate(query1.getConstructTemplate());
    }

    public void visitDescribeResultForm(Query query1) {
        query2.setQueryResultStar(query1.isQueryResultStar());
        query2.getProject().addAll(query1.getProject());
        if (query1.getResultURIs().size() > 0) {
            Iterator iter = query1.getResultURIs().iterator();
            while (iter.hasNext()) {
                query2.getResultURIs().add((Node)iter.next());
            }
        }
    }

    public void visitAskResultForm(Query query1) {}

    public void visitRecursiveUnionResultForm(Query query1) {
        // A query that is not a SubQuery ends the whole JVM with status -1 rather than throwing an
        // exception.
        if (!(query1 instanceof SubQuery)) {
            System.err.println("EEEK! RecursiveUnion Query is not SubQuery!");
            System.exit(-1);
        }
        SubQuery squery1 = (SubQuery)query1;
        String recursiveURI = squery1.getURI();

        Iterator iter = squery1.getRecursiveUnionQueries().iterator();
        while (iter.hasNext()) {
            SubQuery sq = (SubQuery)iter.next();
            // The nested worker is built without a delta dataset, so only this level's members are
            // rewritten. Recursive unions deeper inside a member are copied without any rewrite.
            SubQuerySemiNaiveCopy worker = new SubQuerySemiNaiveCopy(sq);
            SubQuery copied = worker.getCopiedSubQuery();
            // If the nested copy failed, copied is null and this call throws. The enclosing
            // getCopiedSubQuery catches that exception and returns null, so
            // SemiNaiveQueryGenerator reports the query as not valid.
            if (copied.usesURI(recursiveURI) && (deltaDataset != null)) {
                /*
                 * find triples feeding the recursive data source
                 */
                List defaultGraphs = new ArrayList();
                // The member's FROM URIs become URI nodes because listContainsDataset walks a list
                // of Node. These nodes form the bottom entry of the capture visitor's dataset
                // stack.
                Iterator dgiter = copied.getGraphURIs().iterator();
                while (dgiter.hasNext()) {
                    String s = (String)dgiter.next();
                    Node n = Node.createURI(s);
                    defaultGraphs.add(n);
                }
                // Both collections are filled by the capture pass and then given to
                // ElementRewriter, which uses the captured triples and their enclosing GRAPH
                // elements.
                Map tripleMap = new HashMap();
                List capturedElements = new ArrayList();
                SemiNaiveCaptureElements.getReleventElements(copied.getQueryPattern(),
                                                             defaultGraphs,
                                                             recursiveURI,
                                                             capturedElements,
                                                             tripleMap);
                /*
                 * now rewrite the query by walking the element
                 * structure, copying it and "editing-on-the-fly"
                 */
                ElementRewriter elemRW =
                    new ElementRewriter(recursiveURI,
                                        deltaDataset,
                                        capturedElements,
                                        tripleMap);
                // The rewritten pattern replaces the member's pattern only on the copy. Members
                // that do not use the recursive URI keep their copied pattern unchanged.
                Element semiNaiveQueryPattern = elemRW.rewriteQueryPattern(copied.getQueryPattern());
                copied.setQueryPattern(semiNaiveQueryPattern);
            }
            // Every member is appended, whether it was rewritten or not, and the order of the
            // source is kept.
            query2.addRecursiveUnionQuery(copied);
        }
    }

    public void visitDatasetDecl(Query query1) {
        List graphURIs = query1.getGraphURIs();
        List namedGraphURIs = query1.getNamedGraphURIs();
        if (graphURIs.size() > 0) {
            Iterator iter = graphURIs.iterator();
            while (iter.hasNext()) {
                query2.getGraphURIs().add((String)iter.next());
            }
        }
        if (namedGraphURIs.size() > 0) {
            Iterator iter = namedGraphURIs.iterator();
            while (iter.hasNext()) {
                query2.getNamedGraphURIs().add((String)iter.next());
            }
        }
        // RU
        if (((SubQuery)query1).getDefaultSubQueries().size() > 0) {
            Iterator iter = ((SubQuery)query1).getDefaultSubQueries().iterator();
            while (iter.hasNext()) {
                SubQuery sq = (SubQuery)iter.next();
                // These nested copies also use the single-argument constructor, so default and
                // named sub-queries are never rewritten.
                SubQuerySemiNaiveCopy worker = new SubQuerySemiNaiveCopy(sq);
                SubQuery copied = worker.getCopiedSubQuery();
                query2.getDefaultSubQueries().add(copied);
            }
        }
        // RU
        if (((SubQuery)query1).getNamedSubQueries().size() > 0) {
            Iterator iter = ((SubQuery)query1).getNamedSubQueries().iterator();
            while (iter.hasNext()) {
                SubQuery sq = (SubQuery)iter.next();
                SubQuerySemiNaiveCopy worker = new SubQuerySemiNaiveCopy(sq);
                SubQuery copied = worker.getCopiedSubQuery();
                query2.getNamedSubQueries().add(copied);
            }
        }
    }

    public void visitQueryPattern(Query query1) {
        query2.setQueryPattern(query1.getQueryPattern());
    }

    public void visitGroupBy(Query query1) {
        if (query1.getGroupBy().size() > 0) {
            query2.getGroupBy().addAll(query1.getGroupBy());
        }
    }

    public void visitHaving(Query query1) {
        if (query1.getHavingExprs().size() > 0) {
            Iterator iter = query1.getHavingExprs().iterator();
            while (iter.hasNext()) {
                query2.getHavingExprs().add((Expr)iter.next());
            }
        }
    }

    public void visitLimit(Query query1) {
        query2.setLimit(query1.getLimit());
    }

    public void visitOrderBy(Query query1) {
        if ((query1.getOrderBy() != null) && (query1.getOrderBy().size() > 0)) {
            Iterator iter = query1.getOrderBy().iterator();
            while (iter.hasNext()) {
                query2.addOrderBy((SortCondition)iter.next());
            }
        }
    }

    public void visitOffset(Query query1) {
        query2.setOffset(query1.getOffset());
    }

    public void finishVisit(Query query1) {}

}
