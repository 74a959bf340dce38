/*
 * Holds one parametric cubic segment, x(t)=a0+a1·t+a2·t²+a3·t³ with y(t) built the same way from
 * b0..b3, for t in [0,1]. It also keeps a start point P and a normal and curvature taken at t=0.
 * setAB installs the coefficients and refreshes the normal and curvature. P can then be moved
 * freely or along that normal, and each move writes P back into a0 and b0. The sampling methods
 * evaluate the polynomial by Horner's rule to measure arc length, find a parameter at a given
 * chord distance, rasterize into integer or double grids, or paint onto a Graphics.
 */
package velsatro;

import java.awt.Color;
import java.awt.Graphics;

public class BSPoint
{
  /**
   * Radius in pixels of the red disk that marks P; the disk is drawn with a diameter of 2*CROSS.
   */
  private final static int CROSS = 5;
  /**
   * Diameter of each dot used to draw the curve; LINE_OFFSET is half of it, so each dot is centred
   * on its sample.
   */
  private final static int LINE_WIDTH = 4;
  private final static int LINE_OFFSET = 2;
  private double xP;
  private double yP;
  private double xQ;
  private double yQ;
  private double xNorm;
  private double yNorm;
  private double curv;
  /**
   * Coefficients a0..a3 and b0..b3, in increasing power of t. The setters and every addP overload
   * keep index 0 equal to P.
   */
  private double[] xCoeffs;
  private double[] yCoeffs;

  /**
   * Copies the first four entries of x and y into new arrays, so the caller's arrays stay
   * unshared; both need at least four entries. xCoeffs[0] comes from x[0], not from xP.
   */
  public BSPoint(double xP, double yP, double xQ, double yQ, double xNorm, double yNorm, double curv, double[] x, double[] y)
  {
    xCoeffs = new double[4];
    yCoeffs = new double[4];
    this.xP = xP;
    this.yP = yP;
    this.xQ = xQ;
    this.yQ = yQ;
    this.xNorm = xNorm;
    this.yNorm = yNorm;
    this.curv = curv;
    for(int i=0; i<4; i++) {
	this.xCoeffs[i] = x[i];
	this.yCoeffs[i] = y[i];
    }
  }

  /**
   * Builds a bare point. Only a0 and b0 are set, so the curve stays constant at P, and Q, the
   * normal and the curvature are zero.
   */
  public BSPoint(double xPi, double yPi)
  {
      xCoeffs = new double[4];
      yCoeffs = new double[4];
      xP = xPi;
      yP = yPi;
      xCoeffs[0]=xP;
      yCoeffs[0]=yP;
  }

  public String toString()
  {
    String res = "";
    res += " Point P = ( " + xP + " ; " +  yP + " )\n";
    res += "    with Point Q = ( " + xQ + " ; " +  yQ + " ), ";
    res += "normal = ( " + xNorm + " ; " +  yNorm + " ), ";
    res += "curvature = " + curv + ", ";
    res += "a0 = " + xCoeffs[0] + " ;  b0 = " + yCoeffs[0];
    return res;
  }

    public double getXP() {
	return xP;
    }
    
    public double getYP() {
	return yP;
    }

    public double getCurv() {
	return curv;
    }
   
    public double getXNorm() {
	return xNorm;
    }
  
    public double getYNorm() {
	return yNorm;
    }

    /**
     * Evaluates the curve at t=0.5, the parametric middle rather than the arc-length middle, and
     * returns it as a bare point.
     */
    public BSPoint getMiP() {
	double t = 0.5;
	double xMi = xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3]));
	double yMi = yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3]));
	return new BSPoint(xMi, yMi);
    }

    public void setP(double newX, double newY) {
	xP=newX;
	yP=newY;
	xCoeffs[0]=xP;
	yCoeffs[0]=yP;
    }

    public void addP(double dx, double dy) {
	xP+=dx;
	yP+=dy;
	xCoeffs[0]=xP;
	yCoeffs[0]=yP;
    }

    /**
     * Clamps each coordinate to [0, max-1] after the move. For example, maxX=100, xP=98 and dx=5
     * give 103, which becomes 99; any result below 0 becomes 0.
     */
    public void addP(double dx, double dy, int maxX, int maxY) {
	xP+=dx;
	xP=(xP<maxX)?((xP<0)?0:xP):maxX-1;
	yP+=dy;
	yP=(yP<maxY)?((yP<0)?0:yP):maxY-1;
	xCoeffs[0]=xP;
	yCoeffs[0]=yP;
    }

    /**
     * Moves P by realdepl units along the stored normal, which has unit length after computeNorm;
     * a negative realdepl moves it the other way.
     */
    public void addP(double realdepl) {
	xP+=realdepl*xNorm;
	yP+=realdepl*yNorm;
	xCoeffs[0]=xP;
	yCoeffs[0]=yP;
    }

    public void addP(double realdepl, int maxX, int maxY) {
	xP+=realdepl*xNorm;
	xP=(xP<maxX)?((xP<0)?0:xP):maxX-1;
	yP+=realdepl*yNorm;
	yP=(yP<maxY)?((yP<0)?0:yP):maxY-1;
	xCoeffs[0]=xP;
	yCoeffs[0]=yP;
    }
    
    public void setQ(double newX, double newY) {
	xQ=newX;
	yQ=newY;
    }

    public void setNorm(double newX, double newY) {
	xNorm=newX;
	yNorm=newY;
    }

    public void setCurv(double newCurv) {
	curv=newCurv;
    }

    /**
     * Copies the new coefficients, then recomputes the normal and curvature at t=0; P itself is
     * not updated from x[0] and y[0].
     */
    public void setAB(double[] x, double[] y) {
	for(int i=0; i<4; i++) {
	    xCoeffs[i] = x[i];
	    yCoeffs[i] = y[i];
	}
	computeNorm();
	computeCurv();
    }
    
    /**
     * The tangent at t=0 is (a1, b1), and a quarter turn gives (-b1, a1), divided by its length
     * for a unit normal. If a1 and b1 are both zero, the result is NaN.
     */
    public void computeNorm() {
	double norme=Math.sqrt(xCoeffs[1]*xCoeffs[1]+yCoeffs[1]*yCoeffs[1]);
	// ortho
	xNorm = - yCoeffs[1]/norme ;
	yNorm = xCoeffs[1]/norme ;
    }
	
    /**
     * Curvature at t=0 is (x'y''-x''y')/|v|^3 with x'=a1 and x''=2·a2, which gives the factor 2
     * and C1 cubed under the root. For example, a1=1, b1=0, a2=0, b2=1 gives 2.
     */
    public void computeCurv() {
	double C1 = xCoeffs[1]*xCoeffs[1]+yCoeffs[1]*yCoeffs[1];
	curv = 2.0 * ( xCoeffs[1]*yCoeffs[2]-xCoeffs[2]*yCoeffs[1])/Math.sqrt(C1*C1*C1);
    }
    
    public double dist( BSPoint b ) {
	double dx = xP - b.getXP();
	double dy = yP - b.getYP();
	return Math.sqrt( dx*dx + dy*dy );
    }

    /**
     * Length over the whole range [0, 1], to within prec.
     */
    public double length( double prec ) {
	return length( 0.0, 1.0, prec );
    }

    /**
     * Adaptive subdivision: if the chord between the ends and the two half-chords through the
     * midpoint agree within prec, their sum is returned; otherwise each half is measured
     * recursively. A zero-width interval gives 0.
     */
    public double length( double newStart, double newEnd, double prec ) {
	if(newStart==newEnd)
	    return 0.0;
	else {
	    double newMiddle=(newStart+newEnd)*0.5;
	    BSPoint pStart=this.pointAtTvalue(newStart);
	    BSPoint pEnd=this.pointAtTvalue(newEnd);
	    BSPoint pMiddle=this.pointAtTvalue(newMiddle);
	    double dStartEnd=pStart.dist(pEnd);
	    double dStartMiddle=pStart.dist(pMiddle);
	    double dMiddleEnd=pMiddle.dist(pEnd);
	    if(Math.abs(dStartEnd-(dStartMiddle+dMiddleEnd))<prec)
		return (dStartMiddle+dMiddleEnd);
	    else
		return this.length(newStart, newMiddle, prec) + this.length(newMiddle, newEnd, prec);
	}
    }

    /**
     * Returns -1 when t is outside [0,1]. Otherwise it searches [t,1] for a parameter whose
     * straight-line distance from the point at t equals lgh; a lgh past the distance to t=1 ends
     * the search next to 1.
     */
    public double findT(double t, double lgh, double prec) {
	if( t<0 || t>1 )
	    return -1.0;
	else {
	    BSPoint startPt = this.pointAtTvalue(t);
	    return dichotomie( startPt, t, 1, lgh, prec );
	}
    }

    // bisection on t until the distance from startPt matches newLength within prec
    private double dichotomie( BSPoint startPt, double startVal, double endVal, double newLength, double prec ) {
	double middleVal = (startVal+endVal)*0.5;
	// Stops once halving no longer changes the interval in floating point, which ends the
	// recursion even when no value lies within prec.
	if ( endVal-middleVal == 0.0 ) {
	    return middleVal;
	}
	else if (  middleVal-startVal==0.0 ) {
	    return middleVal;
	}
	else {
	    BSPoint middlePt = this.pointAtTvalue(middleVal);
	    double newDep = startPt.dist(middlePt);
	    // Too short keeps the upper half and too long keeps the lower half, so the search assumes
	    // the distance from startPt grows with t.
	    if ( newDep < newLength-prec )
		return this.dichotomie( startPt, middleVal, endVal, newLength, prec);
	    else if ( newDep > newLength+prec )
		return this.dichotomie( startPt, startVal, middleVal, newLength, prec);
	    else {
		return middleVal;
	    }
	}
    }
    
    /**
     * The result is a bare point, so length or pointAtTvalue called on it sees a constant curve.
     */
    public BSPoint pointAtTvalue(double t) {
	double x = xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3]));
	double y = yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3]));
	return new BSPoint(x, y);
    }

    /**
     * Goes through the full constructor, which copies the coefficient arrays, so the clone shares
     * no array with this point.
     */
    public Object clone() { 
	return new BSPoint(xP, yP, xQ, yQ, xNorm, yNorm, curv, xCoeffs, yCoeffs);
    }
    
    public void trace( int[][] img, int val ) {
        double dx = xCoeffs[1] + xCoeffs[2] + xCoeffs[3];
	double dy = yCoeffs[1] + yCoeffs[2] + yCoeffs[3];
	// a1+a2+a3 equals x(1)-x(0), so the step is half over the chord length. A 10-pixel chord gives
	// step 0.05, about two samples per pixel; equal end points make the step infinite, so only t=0
	// is drawn.
	double step = 0.5 / Math.sqrt( dx*dx+dy*dy);
	for (double t=0.0; t< 1.0; t+=step) {
	    double x = xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3]));
	    double y = yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3]));
	    int i = (int) x;
	    // Clamped to length-2 because each sample fills a 2x2 block that reaches i+1 and j+1.
	    i = (i<img.length-1) ? i : img.length-2;
	    i = (i<0) ? 0 : i;
	    int j = (int) y;
	    j = (j<0) ? 0 : ((j<img[0].length-1) ? j : img[0].length-2);
	    j = (j<0) ? 0 : j;
	    img[i][j]=val;
	    img[i+1][j]=val;
	    img[i][j+1]=val;
	    img[i+1][j+1]=val;
	}
    }

    /**
     * Labels each new pixel along the segment with value. It returns the label of the first
     * foreign nonzero pixel it meets, or -1 if it reaches (pX, pY), runs out of t, or stops
     * advancing. For value 1, any other nonzero label is foreign; otherwise the start pixel also
     * accepts value-1.
     */
    public int traceB( int[][] matrix, int value, int pX, int pY) {
	int tracepX = pX;
	int tracepY = pY;
	int mx = matrix.length;
	int my = matrix[0].length;
        double dx = xCoeffs[1] + xCoeffs[2] + xCoeffs[3];
	double dy = yCoeffs[1] + yCoeffs[2] + yCoeffs[3];
	// The larger absolute chord component sets the step, aiming at half a pixel per sample along
	// the chord's dominant axis.
	double step = 0.5 / Math.max( Math.abs(dx), Math.abs(dy) );
	int x0, x1, cPx, oldPx;
	int y0, y1, cPy, oldPy;
	double t = 0.0;

	// Rounds a0 and b0 to the nearest pixel and clamps it to the matrix.
	x0 = (int) (0.5+xCoeffs[0]);
	x0 = x0 < mx ? (x0 < 0 ? 0 : x0) : mx-1;
	y0 = (int) (0.5+yCoeffs[0]);
	y0 = y0 < my ? (y0 < 0 ? 0 : y0 ) : my-1;
	oldPx = x0; cPx=x0;
	oldPy = y0; cPy=y0;
	if ( value == 1 ) {
	    if ( matrix[cPx][cPy] != 0 && matrix[cPx][cPy] != value )
		return matrix[cPx][cPy];
	} else if ( matrix[cPx][cPy] != 0 && matrix[ cPx][cPy]!=value && matrix[cPx][cPy]!=value-1 )
	    return matrix[cPx][cPy];
	matrix[ cPx ][ cPy ] = value;
	
        //skip first same pixels
	while ( (cPx==oldPx && cPy==oldPy) && t<1.0-step ) {
	    t+=step;
	    x1 = (int) (0.5+xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3])));
	    x1 = x1 < mx ? (x1 < 0 ? 0 : x1) : mx-1;
	    y1 = (int) (0.5+yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3])));
	    y1 = y1 < my ? (y1 <0 ? 0 : y1) : my-1;
	    cPx=x1;
	    cPy=y1;
	}
	// Nothing more is drawn unless the curve leaves its start pixel; a one-pixel segment returns
	// -1.
	if ( cPx!=oldPx || cPy!=oldPy ) {
	//rasterize curve computing 
	while (t<1.0) {
	    if ( cPx != tracepX || cPy != tracepY ) {
		if ( value==1 ) {
		    if ( matrix[ cPx][cPy]!=0 && matrix[ cPx][cPy]!=value)
			return matrix[cPx][cPy];
		} else if ( matrix[ cPx][cPy]!=0 && matrix[ cPx][cPy]!=value)
		    return matrix[cPx][cPy];
	    } else 
		return -1;
	    // On a diagonal move the two side neighbours are also checked, so the curve cannot pass
	    // between two diagonally touching pixels of another label.
	    if ( (cPx != oldPx) && (cPy != oldPy) ) {
	        if ( matrix[ cPx][oldPy] != 0) {
		    if ( value==1 ) {
			if ( matrix[ cPx][oldPy]!=value )
			    return matrix[cPx][oldPy];
		    } else if ( matrix[ cPx][oldPy]!=value )
			return matrix[cPx][oldPy];
		}
		if ( matrix[ oldPx][cPy] != 0 ) {
		    if ( value==1 ) {
			if ( matrix[ oldPx][cPy]!=value )
			    return matrix[oldPx][cPy];
		    } else if ( matrix[ oldPx][cPy]!=value )
			return matrix[oldPx][cPy];
		}
	    } 
	    matrix[ cPx ][ cPy ] = value;
	    oldPx=cPx;
	    oldPy=cPy;
	    //skip next same pixels
	    while ( (cPx==oldPx && cPy==oldPy) && t<1.0-step ) {
		t+=step;
		x1 = (int) (0.5+xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3])));
		// Inside the loop, indices are clamped to length-2 rather than length-1.
		x1 = x1 < matrix.length-1 ? (x1 < 0 ? 0 : x1) : matrix.length-2;
		y1 = (int) (0.5+yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3])));
		y1 = y1 < matrix[0].length-1 ? (y1 <0 ? 0 : y1) : matrix[0].length-2;
		cPx=x1;
		cPy=y1;
	    }
	    // If t ran out before a new pixel appeared, the trace ends here.
	    if(cPx==oldPx && cPy==oldPy)
		return -1;
	} 
	}
	return -1;
    }  
    
    /**
     * Writes val at each rounded sample, with no collision check; t runs up to 1 inclusive.
     */
    public void traceB( double[][] img, int val ) {
        double dx = xCoeffs[1] + xCoeffs[2] + xCoeffs[3];
	double dy = yCoeffs[1] + yCoeffs[2] + yCoeffs[3];
	double step = 0.5 / Math.max( Math.abs(dx), Math.abs(dy) );
	for (double t=0.0; t<=1.0; t+=step) {
	    int x = (int) (0.5+xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3])));
	    int y = (int) (0.5+yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3])));
	    x = (x<img.length-1) ? ((x<0) ? 0 : x) : img.length-2;
	    y = (y<img[0].length-1) ? ((y<0) ? 0 : y) : img[0].length-2;
	    img[x][y]=val;
	}
    }
  
  /**
   * Draws the curve as overlapping dots, adding up to two dots shifted one pixel left or up where
   * the rounded coordinate is positive. It then marks P with a red disk and draws a normal tick.
   */
  public void paint(Graphics g, Color origcolor )
  {
    double t, x, y;
    t = 0.0;
   
    double dx = xCoeffs[1] + xCoeffs[2] + xCoeffs[3];
    double dy = yCoeffs[1] + yCoeffs[2] + yCoeffs[3];
    double step = 0.5 / Math.sqrt( dx*dx+dy*dy);
    g.setColor( origcolor );
    while (t<1.0)
      {
	x = xCoeffs[0] + t*(xCoeffs[1] + t*(xCoeffs[2] + t*xCoeffs[3]));
	y = yCoeffs[0] + t*(yCoeffs[1] + t*(yCoeffs[2] + t*yCoeffs[3]));
	g.fillOval((int)(x+0.5)-LINE_OFFSET, (int)(y+0.5)-LINE_OFFSET, LINE_WIDTH, LINE_WIDTH);
	if ((int)(x+0.5)>0) {
	  g.fillOval((int)(x-0.5)-LINE_OFFSET, (int)(y+0.5)-LINE_OFFSET, LINE_WIDTH, LINE_WIDTH);
	  if ((int)(y+0.5)>0)
	    g.fillOval((int)(x-0.5)-LINE_OFFSET, (int)(y-0.5)-LINE_OFFSET, LINE_WIDTH, LINE_WIDTH);
	}
	else {
	  if ((int)(y+0.5)>0)
	    g.fillOval((int)(x+0.5)-LINE_OFFSET, (int)(y-0.5)-LINE_OFFSET, LINE_WIDTH, LINE_WIDTH);
	}
	t = t + step;
      }           
    g.setColor (Color.red);
    g.fillOval((int)xP-CROSS, (int)yP-CROSS, 2*CROSS, 2*CROSS);

    g.setColor (Color.red);
    // Dots at 0 to 19 units along the normal; with a unit normal, this makes a 20-pixel tick
    // toward the side it points to.
    for (int i=0; i<20; i++)
      g.fillOval((int)(xP+i*xNorm), (int)(yP+i*yNorm), 2, 2);
  }

}
