/*
 * Declares table-level evaluation of query algebra: each operation takes zero, one or two Table
 * values and returns a new Table, so an expression is evaluated by passing inner results into
 * outer calls. basicPattern and pathPattern build a table from a pattern alone, and unit takes no
 * input at all. The other operations join, filter, order, group, project or cut down tables that
 * were already built. getExecContext supplies the shared execution state.
 */
package com.hp.hpl.jena.sparql.engine.ref;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.core.VarExprList;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.expr.E_Aggregator;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArg;

import java.util.List;

public interface Evaluator
{
    /** Get the ExecutionContext describing the query execution (dataset, FunctionRegistry, etc) */
    public ExecutionContext getExecContext() ;
    
    public Table basicPattern(BasicPattern pattern) ;
    public Table pathPattern(TriplePath pattern) ;
    public Table procedure(Table table, Node procId, ExprList args) ;
    public Table propertyFunction(Table table, Node procId, PropFuncArg subjArg, PropFuncArg objArg) ;
    
    /**
     * Binary operations take the left table first.
     */
    public Table join(Table table1, Table table2) ;
    public Table leftJoin(Table table1, Table table2, ExprList exprs) ;
    
    public Table diff(Table table1, Table table2) ;
    public Table minus(Table table1, Table table2) ;
    public Table union(Table table1, Table table2) ;
    public Table condition(Table table1, Table table2) ;
    /**
     * filter and skolemFilter take their condition before the table, the reverse of most other
     * operations here.
     */
    public Table filter( ExprList exprs, Table table ) ;
    public Table skolemFilter( SkolemVar skolemVar, Table table ) ;
    
    public Table unit() ;

    
    public Table list(Table table) ;
    public Table order( Table table, List<SortCondition> orderConditions) ;
    public Table groupBy(Table table, VarExprList vars, List<E_Aggregator> aggregators) ;
    public Table project( Table table, List<Var> vars ) ;
    public Table distinct( Table table ) ;
    public Table reduced( Table table ) ;
    public Table slice( Table table, long offset, long limit ) ;
    public Table assign( Table table , VarExprList expr ) ;
}
