package com.hp.hpl.jena.sparql.algebra.op;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitor;
import com.hp.hpl.jena.sparql.algebra.Transform;
import com.hp.hpl.jena.sparql.core.SkolemVar;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.util.NodeIsomorphismMap;

/**
 * OpSkolemFilter represents Skolem DataSources.  A skolem datasource is
 * associated with a Skolem URI that refers to a
 * function to be applied on the bindings of the query solution, which in
 * turn returns a dynamically constructed RDF resource.
 */

public class OpSkolemFilter extends Op1
{
	private SkolemVar skolemVar;

  public OpSkolemFilter(SkolemVar sv, Op sub)
  {
    super(sub);
    skolemVar = sv;
  }

	public SkolemVar getSkolemVar() {return skolemVar;}
	public String getFuncIRI() {return skolemVar.getIRI();}
	public ExprList getFuncArgs() {return skolemVar.getArgs();}

    public String getName() { return "skolemFilter"; }

    @Override
    public Op apply(Transform transform, Op subOp)
    {
        return transform.transform(this, subOp) ;
    }

    public void visit(OpVisitor opVisitor)
    {
        opVisitor.visit(this) ;
    }

    @Override
    public Op copy(Op subOp)
    {
        // The copy shares this SkolemVar instance with the original; only the sub-op is replaced.
        return new OpSkolemFilter(skolemVar, subOp) ;
    }
    
    @Override
    public int hashCode()
    { return skolemVar.hashCode(); }
    
    @Override
    public boolean equalTo(Op other, NodeIsomorphismMap labelMap)
    {
        if ( ! ( other instanceof OpSkolemFilter ) )
            return false ;
        
		    OpSkolemFilter opSkolemFilter = (OpSkolemFilter) other;

        // The Skolem variable must be equal outright; only the sub-op comparison below goes
        // through labelMap.
        if ( ! skolemVar.equals(opSkolemFilter.skolemVar ))
            return false ;

        return getSubOp().equalTo(opSkolemFilter.getSubOp(), labelMap) ;
    }
    
}
