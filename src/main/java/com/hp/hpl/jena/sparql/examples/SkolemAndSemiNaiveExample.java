package com.hp.hpl.jena.sparql.examples;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.SubQuery;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpSkolemFilter;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.SemiNaiveQueryGenerator;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.util.graph.GraphFactory;

/** Runs a skolem filter over a few triples, then prints the semi-naive rewriting of a recursive union. */
public class SkolemAndSemiNaiveExample
{
    public static void main(String[] args)
    {
        Var x = Var.alloc("x") ;
        SkolemVar sv = SkolemVar.alloc(NodeValue.makeNode(Node.createURI("http://ex/f")), new ExprList(new ExprVar(x))) ;
        Graph graph = GraphFactory.createDefaultGraph() ;
        for ( String name : new String[] { "a", "b" } )
        {
            BindingMap binding = new BindingMap() ;
            binding.add(x, Node.createURI("http://ex/" + name)) ;
            graph.add(new Triple(Node.createURI("http://ex/s" + name), Node.createURI("http://ex/q"), sv.evaluateSkolemVar(binding, null))) ;
        }
        // This object is a plain IRI, not one made by evaluateSkolemVar, which sets it beside the
        // two skolem objects.
        graph.add(new Triple(Node.createURI("http://ex/sc"), Node.createURI("http://ex/q"), Node.createURI("http://ex/g?param1=http%3A%2F%2Fex%2Fc"))) ;

        BasicPattern pattern = new BasicPattern() ;
        pattern.add(new Triple(Var.alloc("s"), Node.createURI("http://ex/q"), sv)) ;
        // The skolem variable sits in the object position, so the BGP binds it to every :q object
        // and the filter then judges each row.
        QueryIterator rows = Algebra.exec(new OpSkolemFilter(sv, new OpBGP(pattern)), graph) ;
        while ( rows.hasNext() )
            System.out.println(rows.nextBinding()) ;

        SubQuery ancestors = new SubQuery() ;
        ancestors.setURI("http://ex/anc") ;
        // The base member reads only the default graph; the second reads the graph named by the
        // sub-query's own URI, which makes the union recursive.
        ancestors.addRecursiveUnionQuery(parse("CONSTRUCT { ?x :anc ?y } WHERE { ?x :parent ?y }")) ;
        ancestors.addRecursiveUnionQuery(parse("CONSTRUCT { ?x :anc ?w } FROM NAMED <http://ex/anc> "
                                               + "WHERE { GRAPH <http://ex/anc> { ?x :anc ?y . ?y :anc ?w } }")) ;
        // The generator takes the recursive sub-query and the URI to use for the delta graph.
        SubQuery semiNaive = new SemiNaiveQueryGenerator(ancestors, "http://ex/delta").getSemiNaiveQuery() ;
        for ( Object member : semiNaive.getRecursiveUnionQueries() )
            System.out.println("Member:\n" + ((SubQuery)member).getQueryPattern()) ;
    }

    private static SubQuery parse(String text)
    {
        // The prefix is prepended so that ":" resolves in each text, and each parse fills a new
        // SubQuery.
        return (SubQuery)QueryFactory.parse(new SubQuery(), "PREFIX : <http://ex/> " + text, null, Syntax.syntaxSPARQL) ;
    }
}
