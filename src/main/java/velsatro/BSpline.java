/*
 * Models a closed interpolating cubic B-spline as an ordered list of BSPoint nodes, where each
 * node owns the segment to the next and the last segment closes back to the first. Any change to
 * the node list must be followed by computeQ, which solves for control points and stores each
 * segment's cubic coefficients in its node. Length, resampling, cutting and masking all read those
 * coefficients. checkDistances and regulDistances keep node spacing between close and distant,
 * cutBSpline and isIntersect handle a self-crossing curve, and createMask fills the enclosed area
 * into a pixel grid.
 */
package velsatro;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;


public class BSpline {
	public final static int CIRCLE = 0;
	public final static int ELLIPSE = 1;
	public final static int TORDU = 2;

    /**
     * Default minimum and maximum spacing between neighbouring nodes, copied into close and
     * distant and changeable through the setters.
     */
    protected final static int CLOSE = 10;
    protected final static int DISTANT = 50;
	
	private ArrayList points;
    private int close = CLOSE;
    private int distant = DISTANT;
	/**
	 * Pixel count of the area filled by the last createMask call; it keeps its previous value when
	 * createMask returns early.
	 */
	private int surface;

	public BSpline() {
		points = new ArrayList();
	}

	/**
	 * Seeds the curve inside an scX by scY area. For CIRCLE with 400 by 300 the radius is
	 * (int)(0.45*300)=135 around (200,150), giving 40 nodes 9 degrees apart. An unknown form
	 * leaves the list empty, and computeQ then does nothing.
	 */
	public BSpline(int form, int scX, int scY) {
		this();
		int x0,y0;
		double ray;
		double angle;
		double aStp;
		int nbPts;
		BSPoint bsp;

		double minSide = Math.min(scX,scY);
		
		switch(form) {
			case CIRCLE:
				x0 = scX/2;
				y0 = scY/2;
				ray = (int)(0.45*minSide);
				nbPts = 40;
				angle=0.;
				aStp = 2.*Math.PI/nbPts;
				for (int i=0;i<nbPts;i++) {
					bsp = new BSPoint(x0+ray*Math.cos(angle),y0+ray*Math.sin(angle));
					points.add(bsp);
					angle+=aStp;
				}
				break;
			case ELLIPSE:
				x0 = scX/2;
				y0 = scY/2;
				double axeX = (int)(0.45*scX);
				double axeY = (int)(0.45*scY);
				nbPts = 40;
				angle=0.;
				aStp = 2.*Math.PI/nbPts;
				for (int i=0;i<nbPts;i++) {
					bsp = new BSPoint(x0+axeX*Math.cos(angle),y0+axeY*Math.sin(angle));
					points.add(bsp);
					angle+=aStp;
				}
				break;
			// Two circles of radius 0.2 of the shorter side, centred at two thirds and one third
			// of the width. The nodes run through half of the right circle, all of the left one in
			// the opposite sense, then the other half of the right one, so the node order crosses
			// itself like a figure eight.
			case TORDU:
				x0 = 2*scX/3;
				y0 = scY/2;
				ray = (int)(0.2*minSide);
				angle=0.;
				aStp = 2.*Math.PI/20;
				for (int i=0;i<10;i++) {
					bsp = new BSPoint(x0+ray*Math.cos(angle),y0+ray*Math.sin(angle));
					points.add(bsp);
					angle+=aStp;				
				}
				
				x0 = scX/3;
				angle=0.;
				aStp = - 2.*Math.PI/20;
				for (int i=0;i<20;i++) {
					bsp = new BSPoint(x0+ray*Math.cos(angle),y0+ray*Math.sin(angle));
					points.add(bsp);
					angle+=aStp;				
				}

				x0 = 2*scX/3;
				angle=Math.PI;
				aStp = 2.*Math.PI/20;
				for (int i=0;i<10;i++) {
					bsp = new BSPoint(x0+ray*Math.cos(angle),y0+ray*Math.sin(angle));
					points.add(bsp);
					angle+=aStp;				
				}
		}

		computeQ();
	}

	public int getSurface() {
		return surface;
	}

    public void setClose(int cl) {close = cl;}
    public void setDistant(int ds) {distant = ds;}

	public int size() {
		return points.size();
	}

    /**
     * Sums each node's segment length over t from 0 to 1, splitting the requested precision evenly
     * across the segments; fewer than two nodes gives 0.
     */
    public double length(double precision) {
        double leng = 0;
        int size = points.size();
        if (size < 2) return(leng);
        double preRapp = precision/size;
        for (int i=0;i<size;i++) {
            leng += (((BSPoint)(points.get(i))).length(0,1,preRapp));
        }
        return(leng);
    }
    
	/**
	 * Draws every segment as -1 into a fresh WIDTH by HEIGHT grid. It then labels the regions
	 * between curve pixels in one raster pass, recording in corresp when two already-labelled
	 * neighbours meet.
	 */
	public int[][] createMask(int[][] DROP ,int wid, int heig, int WIDTH, int HEIGHT, int col) {
		int[][] mask = new int[WIDTH][HEIGHT];
		int sum = 0;
		int i;
		int size = points.size();
		if (size < 2) return(mask);
		BSPoint bsp;
		for (i=0;i<size;i++) {
			bsp = (BSPoint)(points.get(i));
			bsp.trace(mask, -1);
		}
		
		// connected-component labelling of the regions delimited by the curve
		int c1, c2;
		int label = 0;
		int SIZE = WIDTH*HEIGHT;
		int[] corresp = new int[SIZE];
		for (i=0;i<SIZE;i++) corresp[i] = i;
		
		// Pixel (0,0) gets label 0 and is taken to be outside the curve; every region that ends up
		// merged with label 0 counts as outside.
		mask[0][0] = label;
		for (i=1;i<HEIGHT;i++) {
			if (mask[0][i]!= -1) {
				if (mask[0][i-1] != -1) {
					mask[0][i] = mask[0][i-1];
				} else {
					label++;
					mask[0][i] = label;
				}
			}
		}

		for (i=1;i<WIDTH;i++) {
			if (mask[i][0]!= -1) {
				if (mask[i-1][0] != -1) {
					mask[i][0] = mask[i-1][0];
				} else {
					label++;
					mask[i][0] = label;
				}
			}

			for (int j=1;j<HEIGHT;j++) {
				if (mask[i][j] != -1) {
					if (mask[i-1][j] != -1) {
						mask[i][j] = mask[i-1][j];
						// When the left and upper neighbours carry different labels, the pixel
						// takes the smaller one and the pair is recorded so both resolve to one
						// region later.
						if ((mask[i][j-1] != -1) && (mask[i][j]!=mask[i][j-1])) {
							if (mask[i][j-1] < mask[i][j]) {
								c1 = mask[i][j-1];
								c2 = mask[i][j];
							}
							else {
								c1 = mask[i][j];
								c2 = mask[i][j-1];						
							}
							mask[i][j] = c1;
							SegPanel.tryCorresp(corresp, c1, c2);
						}
					} else if (mask[i][j-1] != -1) {
						mask[i][j] = mask[i][j-1];
					} else {
						label++;
						mask[i][j] = label;
					}	
				}
			}
		}
		// A single lookup step per entry flattens the equivalence chains recorded during the scan.
		for (i=0;i<SIZE;i++) corresp[i] = corresp[corresp[i]];
		// everything not connected to the outer region (label 0) belongs to the mask
		for (i=0;i<WIDTH;i++) {
			for (int j=0;j<HEIGHT;j++) {
				if (mask[i][j] != -1) mask[i][j] = corresp[mask[i][j]];
				// Curve pixels still hold -1, so they count as inside and the filled area includes
				// its border. Each inside pixel gets col in the returned mask, adds col into DROP
				// and counts toward surface.
				if (mask[i][j]!= 0) {
					mask[i][j] = col;
					DROP[i][j] += col;
					sum++;
				}
			}
		}
		surface = sum;
		return(mask);
	}

	// solves the cyclic system giving the control points of the closed spline
	public void computeQ() {
		// Needs at least three nodes; with two, the wrap-around entries in the first and last rows
		// would land on the same cells as the neighbour entries.
		int size = points.size();
		if (size< 3) return;
		
		double[] q1 = new double[size];
		double[] q2 = new double[size];
		double[] p1 = new double[size];
		double[] p2 = new double[size];
		double[] A = new double[4];
		double[] B = new double[4];
		int i,j;

		BSPoint bsp;
		for (i=0;i<size;i++) {
			bsp = (BSPoint)(points.get(i));
			p1[i] = bsp.getXP();
			p2[i] = bsp.getYP();
		}
		double[][] xf = new double[size][size];
		for (i=0;i<size;i++) {
			for (j=0;j<size;j++)
				xf[i][j] = 0.;
		}
		// The cyclic matrix has 4 on the diagonal, 1 on each side and 1 in the two corners, so
		// (q[i-1]+4q[i]+q[i+1])/6 equals node i and the curve passes through every node.
		for (i=1;i<size-1;i++) {
			xf[i][i-1] = 1.;
			xf[i][i] = 4.;
			xf[i][i+1] = 1.;
		}
		xf[0][0] = 4.;	xf[0][1] = 1.; xf[0][size-1] = 1.;
		xf[size-1][0] = 1.; xf[size-1][size-2] = 1.; xf[size-1][size-1] = 4.;

		
		// Forward elimination without normalising: each row is scaled by the previous pivot and
		// the previous row is subtracted, clearing the subdiagonal entry; the right-hand sides get
		// the same operations.
		for (i=1;i<size;i++) {
			double coef = xf[i-1][i-1];
			p1[i] = coef * p1[i] - p1[i-1];
			p2[i] = coef * p2[i] - p2[i-1];
			for (j=0;j<size;j++) {
				xf[i][j] = coef*xf[i][j] - xf[i-1][j];
			}	
		}
		// The last row still holds entries in earlier columns from the corner term, so it is
		// reduced against every earlier row until only its diagonal is left.
		for (i=0;i<size-1;i++) {
			double coef = xf[size-1][i];
			p1[size-1] -= coef*p1[i]/xf[i][i];
			p2[size-1] -= coef*p2[i]/xf[i][i];

			for (j=0;j<size;j++) {
				xf[size-1][j] -= coef*xf[i][j]/xf[i][i];
			}
		}
		// Back substitution: each upper row now holds only its diagonal, the next column and the
		// last column, so the last q is solved first, then the one before it, then the rest
		// downward.
		q1[size-1] = 6*p1[size-1]/xf[size-1][size-1];
		q2[size-1] = 6*p2[size-1]/xf[size-1][size-1];
		
		q1[size-2] = (6*p1[size-2] - q1[size-1]*xf[size-2][size-1]) / xf[size-2][size-2];
		q2[size-2] = (6*p2[size-2] - q2[size-1]*xf[size-2][size-1]) / xf[size-2][size-2];		

		for (i=size-3;i>=0;i--) {
			q1[i] = (6*p1[i] - q1[i+1]*xf[i][i+1] - q1[size-1]*xf[i][size-1])/xf[i][i];
			q2[i] = (6*p2[i] - q2[i+1]*xf[i][i+1] - q2[size-1]*xf[i][size-1])/xf[i][i];
		}
		for (i=0;i<size;i++) {
			bsp = (BSPoint)(points.get(i));
			bsp.setQ(q1[i], q2[i]);
			int iM1 = (i-1+size)%size;
			int iP1 = (i+1)%size;
			int iP2 = (i+2)%size;
			// Power-basis coefficients of the uniform cubic segment from node i to node i+1, with
			// indexes wrapping. A[0] and B[0] reproduce the node itself, and A[1] and B[1] give
			// the tangent at t=0.
			A[0] = (q1[iM1]+4*q1[i]+q1[iP1])/6.;
			B[0] = (q2[iM1]+4*q2[i]+q2[iP1])/6.;

			A[1] = (q1[iP1] - q1[iM1])*1./2.;			
			B[1] = (q2[iP1] - q2[iM1])*1./2.;
			
			A[2] = (q1[iP1] + q1[iM1])*1./2. -q1[i];			
			B[2] = (q2[iP1] + q2[iM1])*1./2. -q2[i];
			
			A[3] = (q1[iP2] -q1[iM1])/6.+ (q1[i]-q1[iP1])*1./2.;
			B[3] = (q2[iP2] -q2[iM1])/6.+ (q2[i]-q2[iP1])*1./2.;

			bsp.setAB(A, B);		
		}
	}

	/**
	 * Returns null rather than throwing for an index outside the list.
	 */
	public BSPoint get(int i) {
		if ((i<0) || (i>= points.size())) {
			return(null);
		}
		return((BSPoint)(points.get(i)));
	}

	public void add(BSPoint p) {
		points.add(p);
	}

	public void add(int i,BSPoint p) {
		points.add(i, p);
	}
	
	/**
	 * Passes each node 100 times its curvature minus bd, then recomputes the coefficients; one
	 * node or none leaves the curve unchanged.
	 */
	public void evolve(double bd) {
		int size = points.size();
		if (size <= 1) return;
		for (int i=0;i<size;i++) {
			BSPoint bsp = (BSPoint)(points.get(i));
			bsp.addP(100*bsp.getCurv() - bd);			
		}
		computeQ();
	}

	public void checkDistances() {
		double dist;
		BSPoint bsp1;

		// A lone node cannot form a curve, so it is dropped and the curve is left empty.
		if (points.size() == 1) {
			points.remove(0);
			return;
		}
		if (points.size() == 0) return;
		
		// The bound is re-read on each pass because the list shrinks or grows inside the loop.
		for (int i=0;i<points.size()-1;i++) {
			bsp1 = (BSPoint)(points.get(i));
            dist = bsp1.dist((BSPoint)(points.get(i+1)));
            // Removing the next node and stepping i back compares the same node with its new
            // neighbour. With close 10, successive nodes 5 pixels away keep being removed until
            // one at least 10 away follows.
            if (dist < close) {
				points.remove(i+1);
				System.out.println("removing "+(i+1)+" ...");
				i--;
			} else if (dist > distant) {
				BSPoint bsp2 = bsp1.getMiP();
                if (bsp1.dist(bsp2) >= close) {
					points.add(i+1, bsp2);
					System.out.println("adding "+(i+1)+" ...");				
					i++;
				}
			}
		}

		if (points.size() == 1) {
			points.remove(0);
			return;
		}
		if (points.size() == 0) return;

		// The closing segment from the last node back to node 0 gets the same too-close check.
		if (((BSPoint)(points.get(points.size()-1))).dist((BSPoint)(points.get(0))) < close) {
			points.remove(0);
			System.out.println("removing 0 ...");
		}
		computeQ();
	}

    /**
     * Resamples the curve at an even arc-length step pf = length/(size+bidon), clamped to [close,
     * distant]. For example, length 400 with 40 nodes, bidon 0 and the default spacings gives pf
     * 10 and 40 new nodes.
     */
    public void regulDistances(int bidon) {
		BSPoint bsp1;

		if (points.size() == 1) {
			points.remove(0);
			return;
		}
		if (points.size() == 0) return;

        int size = points.size();
        double precision=.0000000001;
        double len = length(precision);
        // A curve shorter than twice close is discarded by emptying the list.
        if (len < 2*close) {
            points = new ArrayList();
            return;
        }

        // Guards the division below against a zero node count.
        if (size+bidon == 0) return;
        double pf = len/(size+bidon);
        if (pf < close) pf = close;
        if (pf > distant) pf = distant;

        int nbRed = (int)(len/pf);
        ArrayList inter = new ArrayList();
        bsp1 = (BSPoint)(points.get(0));
        inter.add(bsp1);
        nbRed--;

        int iw = 0;
        double thi = 0.;
        
        BSPoint bsp2;
        double d2;
        boolean okay = false;
        // resample the curve with points spaced by pf along its length
        while (okay==false && nbRed>0) {
            // While the rest of the current segment after thi is longer than pf, the next sample
            // lies on the same segment at arc length pf beyond thi.
            if (pf < bsp1.length(thi,1,precision)) {
                thi = bsp1.findT(thi, pf, precision);

                bsp2 = bsp1.pointAtTvalue(thi);
                inter.add(bsp2);
                nbRed--;
                continue;
            }
            // Otherwise the leftover distance d2 is carried into the following segments, skipping
            // whole segments it exceeds. Reaching node 0 again means the loop is closed, and
            // sampling stops.
            iw++;
            if (iw == size) iw = 0;
            d2 = pf-bsp1.length(thi,1,precision);
            bsp1 = (BSPoint)(points.get(iw));
            double segLen = bsp1.length(precision);
            while ((iw!=0) && (d2>segLen)) {
                d2 -= segLen;
                iw++;
                if (iw == size) iw = 0;
                bsp1 = (BSPoint)(points.get(iw));
                segLen = bsp1.length(precision);
            }
            if (iw==0) {
                okay = true;
                continue;
            }

            thi = bsp1.findT(0,d2, precision);
            bsp2 = bsp1.pointAtTvalue(thi);

            inter.add(bsp2);
            nbRed--;
        }


        // The old nodes are replaced only here, because the walk above reads their coefficients.
        points = inter;
        computeQ();
        BSPoint bsL = (BSPoint)(points.get(inter.size()-1));

        // If the closing segment from the last sample back to the first is longer than 1.5 pf, one
        // more node is placed 0.75 pf along it.
        if (bsL.length(precision)>1.5*pf) {
            double tno = bsL.findT(0,.75*pf, precision);
            bsp2 = bsL.pointAtTvalue(tno);
            points.add(bsp2);
        }
        computeQ();
	}

	/**
	 * Copies each node through its own clone into a new spline. close, distant and surface start
	 * from their defaults, and computeQ is not called.
	 */
	public Object clone() {
		BSpline currBSClone = new BSpline();
		int size = this.size();
		for (int i=0;i<size;i++) {
			currBSClone.add((BSPoint)(((BSPoint)(points.get(i))).clone()));
		}
		return(currBSClone);
	}

	/**
	 * Traces the segments one by one into a shared grid, each marked with its index plus one,
	 * starting from node 0 rounded to the nearest pixel. The first segment for which traceB
	 * returns something other than -1 makes the answer true.
	 */
	public boolean isIntersect(int wid ,int heig) {
		int numBSp = -1;
		int[][] mask = new int[wid][heig];
		int placeOfNS = 0;
		int size = points.size();
		if (size < 3) return(false);
		int currX = (int)(0.5+(((BSPoint)(points.get(0))).getXP()));
		int currY = (int)(0.5+(((BSPoint)(points.get(0))).getYP()));
		while ((numBSp==-1) && (placeOfNS<size)) {
			numBSp = (((BSPoint)(points.get(placeOfNS))).traceB(mask, placeOfNS+1, currX, currY));
			placeOfNS++;
		}
		if (numBSp == -1) return(false);
		else return(true);
		
	}

	/**
	 * Uses the same trace as isIntersect and treats traceB's result as a node index. With 40
	 * nodes, a result of 10 at segment 25 keeps nodes 0 to 9 and 26 to 39 here and moves nodes 10
	 * to 25, in reverse order, into the returned spline. Returns null with fewer than three nodes
	 * or when traceB returns -1 for every segment.
	 */
	public BSpline cutBSpline(int wid ,int heig) {
		BSpline newBS = null;
		ArrayList inter = new ArrayList();
		int size = points.size();
		int placeOfNS = 0;
		int numBSp = -1;
		int[][] mask = new int[wid][heig];
		if (size < 3) return(newBS);
		BSPoint bsp = (BSPoint)(points.get(0));
		int currX = (int)(0.5+bsp.getXP());
		int currY = (int)(0.5+bsp.getYP());
		while ((numBSp==-1) && (placeOfNS<size)) {
			numBSp = (((BSPoint)(points.get(placeOfNS))).traceB(mask, placeOfNS+1, currX, currY));
			placeOfNS++;
		}
		if (numBSp != -1) {
			for (int k=0;k<numBSp;k++) inter.add(points.get(k));
			BSPoint newRep;
			newBS = new BSpline();
			for (int k=placeOfNS;k<size;k++) inter.add(points.get(k));
			for (int k=numBSp;k<placeOfNS;k++){
				newRep = (BSPoint)(points.get(k));
				newBS.add(0,newRep);
			}
			points = inter;
			// Each part gets new coefficients only if it still has the three nodes computeQ needs.
			if (size()>=3) computeQ();
			if (newBS.size()>=3) newBS.computeQ();
			System.out.print("currBS with "+inter.size()+" points");
		}
		if (newBS!=null) System.out.println(" and newBS with "+newBS.size()+" points");
		return(newBS);
	}
	
	public void paint(final Graphics g, Color col) {
		int size = points.size();
		for (int i=0;i<size;i++) {
			((BSPoint)(points.get(i))).paint(g, col);
		}
	}

	public String toString() {
		int size = points.size();
		String t;
		t = "BSpline de "+size+" points.\n";
		for (int i=0;i<size;i++) {
			t += ((BSPoint)(points.get(i))).toString()+"\n";
		}
		return(t);
	}

	/**
	 * Node count on the first line, then one "x y" line per node.
	 */
	public String createString() {
		int size = points.size();
		String t;
		t = ""+size+"\n";
		for (int i=0;i<size;i++) {
			BSPoint bsp = (BSPoint)(points.get(i));
			t += bsp.getXP()+" "+bsp.getYP()+"\n";
		}
		return(t);
	}

	/**
	 * Reverses the node order and recomputes the coefficients when isOrientationOK reports false.
	 */
	public void reorientCurv() {
		if (!isOrientationOK()) {
			ArrayList newA = new ArrayList();
			for (int k=points.size()-1;k>=0;k--) {
				newA.add(points.get(k));
			}
			points = newA;
			computeQ();
		}
	}

	/**
	 * Uses the sign of the cross product of the vectors from node 0 to the nodes a third and two
	 * thirds along the list; zero counts as wrong. Needs at least one node, since get(0) on an
	 * empty list throws.
	 */
	public boolean isOrientationOK() {
		int size = points.size();
		BSPoint bsp0 = (BSPoint)(points.get(0));
		BSPoint bsp1 = (BSPoint)(points.get(size/3));
		BSPoint bsp2 = (BSPoint)(points.get(2*size/3));
		
		double aire = (bsp1.getXP()-bsp0.getXP())*(bsp2.getYP()-bsp0.getYP());
		aire -= (bsp1.getYP()-bsp0.getYP())*(bsp2.getXP()-bsp0.getXP());
		
		if (aire>0)   return(true);
		else        return(false);
	}

	public static void main(String[] args) {
		new BSpline();
	}
}
