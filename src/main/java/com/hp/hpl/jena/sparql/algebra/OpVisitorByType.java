package com.hp.hpl.jena.sparql.algebra;

import com.hp.hpl.jena.sparql.algebra.op.*;

/**
 * Sends each operator to one method for its kind: no, one, two or many sub-operators, or an
 * extension. Stands in place of ARQ's class of the same name, with every member of it; a skolem
 * filter goes to visit1, so walkers, Transformer and the optimizer carry it through.
 */
public abstract class OpVisitorByType implements OpVisitor
{
    protected abstract void visitN(OpN op) ;
    protected abstract void visit2(Op2 op) ;
    protected abstract void visit1(Op1 op) ;
    protected abstract void visit0(Op0 op) ;
    protected abstract void visitExt(OpExt op) ;

    public void visit(OpBGP op) { visit0(op) ; }
    public void visit(OpQuadPattern op) { visit0(op) ; }
    public void visit(OpTriple op) { visit0(op) ; }
    public void visit(OpPath op) { visit0(op) ; }
    public void visit(OpProcedure op) { visit1(op) ; }
    public void visit(OpPropFunc op) { visit1(op) ; }
    public void visit(OpJoin op) { visit2(op) ; }
    public void visit(OpSequence op) { visitN(op) ; }
    public void visit(OpDisjunction op) { visitN(op) ; }
    public void visit(OpLeftJoin op) { visit2(op) ; }
    public void visit(OpDiff op) { visit2(op) ; }
    public void visit(OpMinus op) { visit2(op) ; }
    public void visit(OpUnion op) { visit2(op) ; }
    public void visit(OpConditional op) { visit2(op) ; }
    public void visit(OpFilter op) { visit1(op) ; }
    public void visit(OpGraph op) { visit1(op) ; }
    public void visit(OpService op) { visit1(op) ; }
    public void visit(OpDatasetNames op) { visit0(op) ; }
    public void visit(OpTable op) { visit0(op) ; }
    public void visit(OpExt op) { visitExt(op) ; }
    public void visit(OpNull op) { visit0(op) ; }
    public void visit(OpLabel op) { visit1(op) ; }
    public void visit(OpAssign op) { visit1(op) ; }
    public void visit(OpList op) { visit1(op) ; }
    public void visit(OpOrder op) { visit1(op) ; }
    public void visit(OpProject op) { visit1(op) ; }
    public void visit(OpReduced op) { visit1(op) ; }
    public void visit(OpDistinct op) { visit1(op) ; }
    public void visit(OpSlice op) { visit1(op) ; }
    public void visit(OpGroupAgg op) { visit1(op) ; }
    public void visit(OpSkolemFilter op) { visit1(op) ; }
}
