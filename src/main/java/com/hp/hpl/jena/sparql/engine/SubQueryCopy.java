/*
 * Copies a SubQuery by having the source visit a second SubQueryCopy whose target is a new, empty
 * SubQuery, with each visit method moving one part of the query across. The source's
 * recursive-union members and its default and named sub-queries are copied in turn, each through
 * its own nested getCopiedSubQuery call, so the copy reaches every level of nesting. Any exception
 * during the visit makes the result null.
 */
package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryVisitor;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.sparql.core.Prologue;
import com.hp.hpl.jena.sparql.expr.Expr;

import java.util.Iterator;
import java.util.List;

public class SubQueryCopy implements QueryVisitor {

    /**
     * The role of this field depends on the instance. In the instance whose getCopiedSubQuery is
     * called, it is the source query. In the visitor created inside that method, it is the target
     * being filled.
     */
    private SubQuery query2 = null;

    public SubQueryCopy(Query query2) {
        this.query2 = (SubQuery)query2;
    }

    /**
     * Any exception during the visit is printed and the method returns null, so a partly filled
     * target is never handed back.
     */
    public SubQuery getCopiedSubQuery() {
        SubQuery query1 = new SubQuery();
        SubQueryCopy visitor = new SubQueryCopy(query1);
        try {
            // An exception is printed and gives null, so a partly filled target is never returned.
            query2.visit(visitor);
        } catch (Exception ex) { System.err.println("SubQueryCopy: exception: "+ex.toString()); return null; }
        return visitor.query2;
    }

    public void startVisit(Query query1) {}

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

    /**
     * Each recursive-union member is copied through its own getCopiedSubQuery call and appended in
     * the order of the source.
     */
    public void visitRecursiveUnionResultForm(Query query1) {
        Iterator iter = ((SubQuery)query1).getRecursiveUnionQueries().iterator();
        while (iter.hasNext()) {
            SubQuery sq = (SubQuery)iter.next();
            SubQueryCopy worker = new SubQueryCopy(sq);
            SubQuery copied = worker.getCopiedSubQuery();
            query2.addRecursiveUnionQuery(copied);
        }
    }

    /**
     * The FROM and FROM NAMED URI strings are appended first, followed by the default and named
     * sub-queries. Each of those sub-queries goes through a nested copy, and the order of each
     * list is kept.
     */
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
                SubQueryCopy worker = new SubQueryCopy(sq);
                SubQuery copied = worker.getCopiedSubQuery();
                query2.getDefaultSubQueries().add(copied);
            }
        }
        // RU
        if (((SubQuery)query1).getNamedSubQueries().size() > 0) {
            Iterator iter = ((SubQuery)query1).getNamedSubQueries().iterator();
            while (iter.hasNext()) {
                SubQuery sq = (SubQuery)iter.next();
                SubQueryCopy worker = new SubQueryCopy(sq);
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
        // getOrderBy() can return null, so the check on it comes before the size test.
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
