package com.hp.hpl.jena.query;

import com.hp.hpl.jena.sparql.core.Prologue;

/**
 * Visits the parts of a query in order. Stands in place of ARQ's interface of the same name, with
 * every method of it, plus visitRecursiveUnionResultForm as a default method that does nothing,
 * so that ARQ's own query visitors keep working on a SubQuery.
 */
public interface QueryVisitor
{
    public void startVisit(Query query) ;
    public void visitPrologue(Prologue prologue) ;
    public void visitResultForm(Query query) ;
    public void visitSelectResultForm(Query query) ;
    public void visitConstructResultForm(Query query) ;
    public void visitDescribeResultForm(Query query) ;
    public void visitAskResultForm(Query query) ;
    public default void visitRecursiveUnionResultForm(Query query) {}
    public void visitDatasetDecl(Query query) ;
    public void visitQueryPattern(Query query) ;
    public void visitGroupBy(Query query) ;
    public void visitHaving(Query query) ;
    public void visitOrderBy(Query query) ;
    public void visitLimit(Query query) ;
    public void visitOffset(Query query) ;
    public void finishVisit(Query query) ;
}
