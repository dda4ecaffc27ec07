package com.hp.hpl.jena.sparql.engine.ref;

import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSkolemFilter;

/**
 * Creates the reference engine's Evaluator. Stands in place of ARQ's class of the same name, with
 * every member of it; the evaluator is ARQ's EvaluatorSimple with skolemFilter added.
 */
public class EvaluatorFactory
{
    public static Evaluator create(ExecutionContext context)
    {
        return new EvaluatorSimple(context)
        {
            /** Keeps the rows that QueryIterSkolemFilter accepts. */
            public Table skolemFilter(SkolemVar skolemVar, Table table)
            {
                ExecutionContext execCxt = getExecContext() ;
                return TableFactory.create(new QueryIterSkolemFilter(table.iterator(execCxt), skolemVar, execCxt)) ;
            }
        } ;
    }
}
