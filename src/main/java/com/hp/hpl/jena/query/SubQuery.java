package com.hp.hpl.jena.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A query with a URI of its own, so that other queries can read its results as a graph. It may
 * be a recursive union of member sub-queries, and its dataset may hold default and named
 * sub-queries beside its FROM and FROM NAMED graphs.
 */
public class SubQuery extends Query
{
    private String uri = null ;
    private List recursiveUnionQueries = new ArrayList() ;
    private List defaultSubQueries = new ArrayList() ;
    private List namedSubQueries = new ArrayList() ;

    public SubQuery() {}

    public String getURI() { return uri ; }

    public void setURI(String uri) { this.uri = uri ; }

    /** True when the sub-query reads the graph uri, as a FROM or a FROM NAMED graph. */
    public boolean usesURI(String uri)
    {
        return usesGraphURI(uri) || usesNamedGraphURI(uri) ;
    }

    public void addRecursiveUnionQuery(SubQuery member) { recursiveUnionQueries.add(member) ; }

    public List getRecursiveUnionQueries() { return recursiveUnionQueries ; }

    public List getDefaultSubQueries() { return defaultSubQueries ; }

    public List getNamedSubQueries() { return namedSubQueries ; }

    /** The steps of Query.visit, in its order, with the recursive union among the result forms. */
    @Override
    public void visit(QueryVisitor visitor)
    {
        visitor.startVisit(this) ;
        visitor.visitResultForm(this) ;
        visitor.visitPrologue(this) ;
        if ( isSelectType() ) visitor.visitSelectResultForm(this) ;
        if ( isConstructType() ) visitor.visitConstructResultForm(this) ;
        if ( isDescribeType() ) visitor.visitDescribeResultForm(this) ;
        if ( isAskType() ) visitor.visitAskResultForm(this) ;
        visitor.visitRecursiveUnionResultForm(this) ;
        visitor.visitDatasetDecl(this) ;
        visitor.visitQueryPattern(this) ;
        visitor.visitGroupBy(this) ;
        visitor.visitHaving(this) ;
        visitor.visitOrderBy(this) ;
        visitor.visitOffset(this) ;
        visitor.visitLimit(this) ;
        visitor.finishVisit(this) ;
    }
}
