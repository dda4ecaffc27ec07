package com.hp.hpl.jena.sparql.engine;

import com.hp.hpl.jena.query.SubQuery;

/**
 * computes a query for semi-naive evaluation of
 * recursion in SPARQL+recursive-union
 */
public class SemiNaiveQueryGenerator {

    SubQuery originalQuery = null;
    SubQuery semiNaiveQuery = null;

    /**
     * constructor
     */
    public SemiNaiveQueryGenerator(SubQuery q, String deltaDataset) {
        // The rewrite happens once, at construction. A failed copy leaves semiNaiveQuery null.
        originalQuery = q;
        SubQuerySemiNaiveCopy worker = new SubQuerySemiNaiveCopy(q, deltaDataset);
        semiNaiveQuery = worker.getCopiedSubQuery();
    }    

    /**
     * constructor
     */
    public SemiNaiveQueryGenerator(SubQuery q) {
        // Without a delta dataset no recursive-union member is rewritten, so the result is only a
        // copy of q.
        originalQuery = q;
        SubQuerySemiNaiveCopy worker = new SubQuerySemiNaiveCopy(q);
        semiNaiveQuery = worker.getCopiedSubQuery();
    }    

    /**
     * return copy of modified query
     */
    public SubQuery getSemiNaiveQuery() {
        return semiNaiveQuery;
    }    

    /**
     * returns true if the generator was able to
     * generate a semi-naive equivalent query from the
     * passed query (otherwise returns false)
     */
    public boolean isValidSemiNaiveQuery() {
        return (semiNaiveQuery != null);
    }    

}
