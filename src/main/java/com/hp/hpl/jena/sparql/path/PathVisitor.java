/*
 * Declares one visit callback per path expression node kind, so code walking a path can act on
 * each kind through overload dispatch.
 */
package com.hp.hpl.jena.sparql.path;

/** Visitor to a path expression
 */
public interface PathVisitor
{
    public void visit(P_Link pathNode);
    public void visit(P_ReverseLink pathNode);
    public void visit(P_NegPropClass pathNotOneOf);
    public void visit(P_Alt pathAlt);
    public void visit(P_Seq pathSeq);
    public void visit(P_Mod pathMod);
    public void visit(P_Inverse pathInv);
}
