package com.hp.hpl.jena.sparql.algebra;

import com.hp.hpl.jena.sparql.algebra.op.*;

import java.util.List;

/**
 * Rewrites one operator whose sub-operators are already rewritten. Stands in place of ARQ's
 * interface of the same name, with every method of it, plus transform(OpSkolemFilter, Op) as a
 * default method that copies the skolem filter over the new sub-op, so that ARQ's own transforms
 * keep loading.
 */
public interface Transform
{
    public Op transform(OpTable op) ;
    public Op transform(OpBGP op) ;
    public Op transform(OpTriple op) ;
    public Op transform(OpPath op) ;
    public Op transform(OpDatasetNames op) ;
    public Op transform(OpQuadPattern op) ;
    public Op transform(OpNull op) ;
    public Op transform(OpFilter op, Op subOp) ;
    public Op transform(OpGraph op, Op subOp) ;
    public Op transform(OpService op, Op subOp) ;
    public Op transform(OpProcedure op, Op subOp) ;
    public Op transform(OpPropFunc op, Op subOp) ;
    public Op transform(OpLabel op, Op subOp) ;
    public Op transform(OpJoin op, Op left, Op right) ;
    public Op transform(OpLeftJoin op, Op left, Op right) ;
    public Op transform(OpDiff op, Op left, Op right) ;
    public Op transform(OpMinus op, Op left, Op right) ;
    public Op transform(OpUnion op, Op left, Op right) ;
    public Op transform(OpConditional op, Op left, Op right) ;
    public Op transform(OpSequence op, List<Op> elts) ;
    public Op transform(OpDisjunction op, List<Op> elts) ;
    public Op transform(OpExt op) ;
    public Op transform(OpList op, Op subOp) ;
    public Op transform(OpOrder op, Op subOp) ;
    public Op transform(OpProject op, Op subOp) ;
    public Op transform(OpAssign op, Op subOp) ;
    public Op transform(OpDistinct op, Op subOp) ;
    public Op transform(OpReduced op, Op subOp) ;
    public Op transform(OpSlice op, Op subOp) ;
    public Op transform(OpGroupAgg op, Op subOp) ;

    public default Op transform(OpSkolemFilter opSkolemFilter, Op subOp)
    { return opSkolemFilter.copy(subOp) ; }
}
