/*
 * Runs the main engine's algebra by dispatching each operator to OpExecutor over a stack of query
 * iterators. exec pushes the input, visits the operator and pops the result. Each visit pops
 * exactly one input iterator and pushes exactly one output, so the stack returns to the size it
 * had just after the push. The stack belongs to the instance, so each dispatcher is tied to one
 * OpExecutor and its context.
 */
package com.hp.hpl.jena.sparql.engine.main;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitor;
import com.hp.hpl.jena.sparql.algebra.op.*;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSkolemFilter;
import com.hp.hpl.jena.sparql.util.ALog;

import java.util.Stack;

/**
 * Sends each operator of the main engine to its OpExecutor method, with the input iterator on a
 * stack. Stands in place of ARQ's class of the same name, with every member of it; a skolem filter
 * runs its sub-op on the input, then keeps the rows that QueryIterSkolemFilter accepts.
 */
class ExecutionDispatch implements OpVisitor
{
    private Stack<QueryIterator> stack = new Stack<QueryIterator>() ;
    private OpExecutor opExecutor ;

    ExecutionDispatch(OpExecutor opExecutor) { this.opExecutor = opExecutor ; }

    QueryIterator exec(Op op, QueryIterator input)
    {
        push(input) ;
        // Depth is taken after the push; a balanced visit pops that input and pushes one result,
        // so a fresh dispatcher reads 1 both before and after.
        int depth = stack.size() ;
        op.visit(this) ;
        // A mismatch is only logged; the top of the stack is still popped and returned.
        if ( depth != stack.size() )
            ALog.warn(this, "Possible stack misalignment") ;
        return pop() ;
    }

    /**
     * The popped iterator is the input the operator runs against; OpExecutor decides how any
     * sub-ops are evaluated.
     */
    public void visit(OpBGP op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpQuadPattern op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpTriple op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpPath op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpProcedure op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpPropFunc op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpJoin op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpSequence op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpDisjunction op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpLeftJoin op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpDiff op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpMinus op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpUnion op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpConditional op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpFilter op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpGraph op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpService op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpDatasetNames op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpTable op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpExt op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpNull op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpLabel op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpList op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpOrder op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpProject op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpDistinct op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpReduced op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpAssign op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpSlice op) { push(opExecutor.execute(op, pop())) ; }
    public void visit(OpGroupAgg op) { push(opExecutor.execute(op, pop())) ; }

    public void visit(OpSkolemFilter op)
    {
        // The sub-op runs on the popped input through executeOp, and only the filtered iterator is
        // pushed, which keeps the one-pop, one-push balance.
        QueryIterator iter = opExecutor.executeOp(op.getSubOp(), pop()) ;
        push(new QueryIterSkolemFilter(iter, op.getSkolemVar(), opExecutor.execCxt)) ;
    }

    private void push(QueryIterator iter) { stack.push(iter) ; }

    private QueryIterator pop()
    {
        // The warning is logged first, then Stack.pop throws EmptyStackException on an empty
        // stack.
        if ( stack.size() == 0 )
            ALog.warn(this, "Warning: pop: empty stack") ;
        return stack.pop() ;
    }
}
