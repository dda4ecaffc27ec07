package com.hp.hpl.jena.sparql.algebra;

import com.hp.hpl.jena.sparql.algebra.op.*;

/**
 * Visitor over the algebra's operators. Stands in place of ARQ's interface of the same name, with
 * every method of it, plus visit(OpSkolemFilter) as a default method that does nothing, so that
 * ARQ's own visitors keep loading.
 */
public interface OpVisitor
{
    public void visit(OpBGP op) ;
    public void visit(OpQuadPattern op) ;
    public void visit(OpTriple op) ;
    public void visit(OpPath op) ;
    public void visit(OpTable op) ;
    public void visit(OpNull op) ;
    public void visit(OpProcedure op) ;
    public void visit(OpPropFunc op) ;
    public void visit(OpFilter op) ;
    public void visit(OpGraph op) ;
    public void visit(OpService op) ;
    public void visit(OpDatasetNames op) ;
    public void visit(OpLabel op) ;
    public void visit(OpJoin op) ;
    public void visit(OpLeftJoin op) ;
    public void visit(OpUnion op) ;
    public void visit(OpDiff op) ;
    public void visit(OpMinus op) ;
    public void visit(OpConditional op) ;
    public void visit(OpSequence op) ;
    public void visit(OpDisjunction op) ;
    public void visit(OpExt op) ;
    public void visit(OpList op) ;
    public void visit(OpOrder op) ;
    public void visit(OpProject op) ;
    public void visit(OpReduced op) ;
    public void visit(OpDistinct op) ;
    public void visit(OpSlice op) ;
    public void visit(OpAssign op) ;
    public void visit(OpGroupAgg op) ;

    public default void visit(OpSkolemFilter opSkolemFilter) {}
}
