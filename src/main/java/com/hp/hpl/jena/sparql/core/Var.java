/*
 * Represents a query variable as a Node_Variable subclass and converts to it from names, plain
 * variable nodes and expression variables. Static helpers classify variable names by their first
 * character, resolve a node against a binding, and map between collections of names and lists of
 * variables. isVar and the Node form of alloc throw NotAVariableException instead of returning an
 * answer for input they cannot handle.
 */
package com.hp.hpl.jena.sparql.core;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Node_Variable;
import com.hp.hpl.jena.sparql.ARQInternalErrorException;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.ExprVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A query variable. Stands in place of ARQ's class of the same name, with every member of it; the
 * String constructor is protected here so that SkolemVar can extend it.
 */
public class Var extends Node_Variable
{
    public static Var alloc(String varName) { return new Var(varName) ; }

    public static Var alloc(Node_Variable v)
    {
        // An existing Var is returned as is, so allocating it again yields the same instance
        // rather than a copy.
        if ( v instanceof Var ) return (Var)v ;
        return new Var(v) ;
    }

    public static Var alloc(Node v)
    {
        if ( v instanceof Var ) return (Var)v ;
        if ( v instanceof Node_Variable ) return new Var((Node_Variable)v) ;
        // Only variable nodes convert; a URI, literal or blank node reaches this throw.
        throw new NotAVariableException("Node: "+v) ;
    }

    public static Var alloc(Var v) { return v ; }

    public static Var alloc(ExprVar nv) { return new Var(nv) ; }

    /** The value of a variable in the binding, or the node itself when it is no variable or unbound. */
    public static Node lookup(Binding binding, Node node)
    {
        // Non-variables pass through unchanged; isVar throws before this point if the node is a
        // variable that is not a Var.
        if ( ! isVar(node) ) return node ;
        return lookup(binding, alloc(node)) ;
    }

    public static Node lookup(Binding binding, Var var)
    {
        Node value = binding.get(var) ;
        // An unbound variable resolves to itself: with ?x bound to <a>, ?x gives <a> while ?y
        // gives ?y.
        return ( value != null ) ? value : var ;
    }

    /**
     * Protected so that a subclass can be built from a name.
     */
    protected Var(String varName) { super(varName) ; }

    private Var(Node_Variable v) { this(v.getName()) ; }

    private Var(ExprVar v) { this(v.getVarName()) ; }

    public Node asNode() { return this ; }

    public String getVarName() { return getName() ; }

    @Override
    public int hashCode() { return super.hashCode() ; }

    @Override
    public boolean equals(Object other)
    {
        if ( this == other ) return true ;
        // A plain Node_Variable with the same name is not equal to a Var, even though hashCode is
        // the inherited one.
        if ( ! ( other instanceof Var ) ) return false ;
        return super.equals(other) ;
    }

    public boolean isNamedVar() { return isNamedVarName(getName()) ; }

    public boolean isBlankNodeVar() { return isBlankNodeVarName(getName()) ; }

    public boolean isAllocVar() { return isAllocVarName(getName()) ; }

    /** The name without a leading '?' or '$'. */
    public static String canonical(String varName)
    {
        // Strips only one leading marker: "?x" and "$x" give "x", while "??x" gives "?x".
        if ( varName.startsWith("?") || varName.startsWith("$") )
            return varName.substring(1) ;
        return varName ;
    }

    /** A variable node that is not a Var throws. */
    public static boolean isVar(Node node)
    {
        if ( node instanceof Var ) return true ;
        // Null and non-variable nodes give false.
        if ( node != null && node.isVariable() )
            throw new NotAVariableException("Node_variable (not a Var) found") ;
        return false ;
    }

    public static boolean isNamedVar(Node node)
    { return node.isVariable() && isNamedVarName(node.getName()) ; }

    public static boolean isNamedVarName(String varName)
    { return ! isBlankNodeVarName(varName) && ! isAllocVarName(varName) ; }

    public static boolean isBlankNodeVar(Node node)
    { return node.isVariable() && isBlankNodeVarName(node.getName()) ; }

    /**
     * A leading "?" marks a blank-node variable and a leading "." an allocated one; any other name
     * counts as a named variable.
     */
    public static boolean isBlankNodeVarName(String varName) { return varName.startsWith("?") ; }

    public static boolean isAllocVar(Node node)
    { return node.isVariable() && isAllocVarName(node.getName()) ; }

    public static boolean isAllocVarName(String varName) { return varName.startsWith(".") ; }

    public static List<Var> varList(Collection<String> varNames)
    {
        List<Var> vars = new ArrayList<Var>() ;
        // Each name gets a new Var, in the collection's iteration order.
        for ( String name : varNames )
            vars.add(alloc(name)) ;
        return vars ;
    }

    public static List<String> varNames(Collection<Var> vars)
    {
        List<String> names = new ArrayList<String>() ;
        for ( Var v : vars )
            names.add(v.getVarName()) ;
        return names ;
    }

    static class NotAVariableException extends ARQInternalErrorException
    {
        NotAVariableException(String msg) { super(msg) ; }
    }
}
