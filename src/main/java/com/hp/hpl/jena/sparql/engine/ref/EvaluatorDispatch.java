/*
 * Evaluates the reference engine's algebra bottom-up, with Table values on a stack. eval visits an
 * operator and pops what that visit pushed. Each visit first calls eval on its sub-ops, which
 * leaves the stack as it found it, then pushes exactly one table built by the Evaluator or the
 * Eval helpers. getResult serves a caller that visited the root directly and expects exactly one
 * table to be left.
 */
package com.hp.hpl.jena.sparql.engine.ref;

import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitor;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.algebra.op.*;
import com.hp.hpl.jena.sparql.engine.http.Service;
import com.hp.hpl.jena.sparql.util.ALog;

import java.util.Iterator;
import java.util.Stack;

/**
 * Evaluates each operator of the reference engine through the Evaluator, on a stack of tables.
 * Stands in place of ARQ's class of the same name, with every member of it; a skolem filter
 * evaluates its sub-op and hands the table to Evaluator.skolemFilter.
 */
public class EvaluatorDispatch implements OpVisitor
{
    private Stack<Table> stack = new Stack<Table>() ;
    protected Evaluator evaluator ;

    public EvaluatorDispatch(Evaluator evaluator) { this.evaluator = evaluator ; }

    protected Table eval(Op op)
    {
        op.visit(this) ;
        // Each visit pushes one table, so this pop returns op's table and leaves the caller's
        // entries untouched.
        return pop() ;
    }

    Table getResult()
    {
        // Any size other than one is logged, then the top is popped anyway.
        if ( stack.size() != 1 )
            ALog.warn(this, "Warning: getResult: stack size = "+stack.size()) ;
        return pop() ;
    }

    public void visit(OpBGP opBGP) { push(evaluator.basicPattern(opBGP.getPattern())) ; }

    public void visit(OpQuadPattern quadPattern) { push(Eval.evalQuadPattern(quadPattern, evaluator)) ; }

    /**
     * A single triple is evaluated as a one-triple basic pattern through the OpBGP visit.
     */
    public void visit(OpTriple opTriple) { visit(opTriple.asBGP()) ; }

    public void visit(OpPath opPath) { push(evaluator.pathPattern(opPath.getTriplePath())) ; }

    public void visit(OpProcedure opProc)
    {
        Table table = eval(opProc.getSubOp()) ;
        push(evaluator.procedure(table, opProc.getProcId(), opProc.getArgs())) ;
    }

    public void visit(OpPropFunc opPropFunc)
    {
        Table table = eval(opPropFunc.getSubOp()) ;
        push(evaluator.propertyFunction(table, opPropFunc.getProperty(),
                                        opPropFunc.getSubjectArgs(), opPropFunc.getObjectArgs())) ;
    }

    public void visit(OpJoin opJoin)
    {
        // The left side is evaluated before the right; each eval call is balanced, so neither
        // result stays on the stack.
        Table left = eval(opJoin.getLeft()) ;
        Table right = eval(opJoin.getRight()) ;
        push(evaluator.join(left, right)) ;
    }

    public void visit(OpSequence opSequence)
    {
        // A sequence is the join of its members, starting from the unit table.
        Table table = TableFactory.createUnit() ;
        // With members A and B the result is join(join(unit, A), B); the unit table holds one
        // empty row, so the first join yields A's rows unchanged, and a sequence with no members
        // yields the unit table.
        for ( Iterator<Op> iter = opSequence.iterator() ; iter.hasNext() ; )
            table = evaluator.join(table, eval(iter.next())) ;
        push(table) ;
    }

    public void visit(OpDisjunction opDisjunction)
    {
        // A disjunction is the union of its members, starting from the empty table.
        Table table = TableFactory.createEmpty() ;
        // With no members the result is the empty table, which has no rows; with one member M it
        // is union(empty, M), which gives M's rows.
        for ( Iterator<Op> iter = opDisjunction.iterator() ; iter.hasNext() ; )
            table = evaluator.union(table, eval(iter.next())) ;
        push(table) ;
    }

    public void visit(OpLeftJoin opLeftJoin)
    {
        Table left = eval(opLeftJoin.getLeft()) ;
        Table right = eval(opLeftJoin.getRight()) ;
        // The left join's expression list goes to the evaluator with both tables; it can be null,
        // as in the test's left join.
        push(evaluator.leftJoin(left, right, opLeftJoin.getExprs())) ;
    }

    public void visit(OpDiff opDiff)
    {
        Table left = eval(opDiff.getLeft()) ;
        Table right = eval(opDiff.getRight()) ;
        push(evaluator.diff(left, right)) ;
    }

    public void visit(OpMinus opMinus)
    {
        Table left = eval(opMinus.getLeft()) ;
        Table right = eval(opMinus.getRight()) ;
        push(evaluator.minus(left, right)) ;
    }

    public void visit(OpUnion opUnion)
    {
        Table left = eval(opUnion.getLeft()) ;
        Table right = eval(opUnion.getRight()) ;
        push(evaluator.union(left, right)) ;
    }

    public void visit(OpConditional opCondition)
    {
        Table left = eval(opCondition.getLeft()) ;
        Table right = eval(opCondition.getRight()) ;
        push(evaluator.condition(left, right)) ;
    }

    public void visit(OpFilter opFilter)
    {
        Table table = eval(opFilter.getSubOp()) ;
        push(evaluator.filter(opFilter.getExprs(), table)) ;
    }

    public void visit(OpSkolemFilter opSkolemFilter)
    {
        Table table = eval(opSkolemFilter.getSubOp()) ;
        // The Evaluator must provide skolemFilter; the evaluator that EvaluatorFactory creates
        // supplies it.
        push(evaluator.skolemFilter(opSkolemFilter.getSkolemVar(), table)) ;
    }

    /**
     * GRAPH, like quad patterns and dataset names, goes to a static Eval helper that takes the
     * evaluator, not through sub-op evals in this class.
     */
    public void visit(OpGraph opGraph) { push(Eval.evalGraph(opGraph, evaluator)) ; }

    /**
     * SERVICE runs through Service.exec, and the returned iterator is wrapped as a table.
     */
    public void visit(OpService opService) { push(TableFactory.create(Service.exec(opService))) ; }

    public void visit(OpDatasetNames dsNames) { push(Eval.evalDS(dsNames, evaluator)) ; }

    public void visit(OpTable opTable) { push(opTable.getTable()) ; }

    /**
     * The reference engine has no evaluation for extension operators, so any OpExt in the tree
     * ends evaluation with this exception.
     */
    public void visit(OpExt opExt)
    { throw new QueryExecException("Encountered OpExt during execution of reference engine") ; }

    /**
     * OpNull yields the empty table with no rows, unlike the one-row unit table that a label
     * without a sub-op yields.
     */
    public void visit(OpNull opNull) { push(TableFactory.createEmpty()) ; }

    public void visit(OpLabel opLabel)
    {
        // A label leaves its sub-op's table as it is, or yields the unit table when it has no
        // sub-op.
        if ( opLabel.hasSubOp() )
            push(eval(opLabel.getSubOp())) ;
        else
            push(TableFactory.createUnit()) ;
    }

    public void visit(OpList opList) { push(evaluator.list(eval(opList.getSubOp()))) ; }

    public void visit(OpOrder opOrder)
    {
        Table table = eval(opOrder.getSubOp()) ;
        push(evaluator.order(table, opOrder.getConditions())) ;
    }

    public void visit(OpProject opProject)
    {
        Table table = eval(opProject.getSubOp()) ;
        push(evaluator.project(table, opProject.getVars())) ;
    }

    public void visit(OpDistinct opDistinct) { push(evaluator.distinct(eval(opDistinct.getSubOp()))) ; }

    public void visit(OpReduced opReduced) { push(evaluator.reduced(eval(opReduced.getSubOp()))) ; }

    public void visit(OpSlice opSlice)
    {
        Table table = eval(opSlice.getSubOp()) ;
        push(evaluator.slice(table, opSlice.getStart(), opSlice.getLength())) ;
    }

    public void visit(OpAssign opAssign)
    {
        Table table = eval(opAssign.getSubOp()) ;
        push(evaluator.assign(table, opAssign.getVarExprList())) ;
    }

    public void visit(OpGroupAgg opGroupAgg)
    {
        Table table = eval(opGroupAgg.getSubOp()) ;
        push(evaluator.groupBy(table, opGroupAgg.getGroupVars(), opGroupAgg.getAggregators())) ;
    }

    protected void push(Table table) { stack.push(table) ; }

    protected Table pop()
    {
        // Logged before Stack.pop throws EmptyStackException.
        if ( stack.size() == 0 )
            ALog.warn(this, "Warning: pop: empty stack") ;
        return stack.pop() ;
    }
}
