/*
 * Segments an image with a level-set array whose negative values mark the inside region, positive
 * values the outside, and whose sign changes are drawn as the contour. The array starts either as
 * a circular cone or from B-spline contours taken from a BSPanel, which are filled by
 * connected-component labelling. A left mouse press calls applyCrit for one criterion step, and
 * the release calls regulDistances to rebuild a pseudo signed distance before the panel repaints.
 * The evolve methods each add one update term to every pixel, using region means and variances,
 * image gradients and a forward-difference curvature read from the same array. paintComponent
 * overlays the front on the image or shows the distance map, and may enlarge the array when the
 * image has grown.
 */
package velsatro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

/**
 * The image bi, its size w and h, the weights lambda1 to lambda3, criterion and capture are
 * inherited from SegPanel and are read here without being declared.
 */
public class LSPanel extends SegPanel implements MouseListener {
	
	/*référence à un tableau représentant la fonction level set
	dont la ligne de niveau 0 correspond à la segmentation*/
	private double[][] levelSet; 
	
	private boolean inConstruction=true; // for constructor
	private boolean withMask=false; // front is represented in red if withMask
	private boolean distMapShow=false; //show distances map
	
	/**
	 * Advanced only when capture is on; it numbers the regulNN.png and levelsetNN.png files, with
	 * a leading zero below 10.
	 */
	private int iter=0; //nb of images regul+levelSet during regul
	
	/* Constructers*/
	
	public LSPanel(double lambda1, double lambda2, double lambda3){

		// Uses the inherited default image name.
		this(IMAGE_FILENAME, lambda1, lambda2, lambda3);
	}

	/**
	 * The weights are stored before the image is loaded, and the level set is then built from w
	 * and h as they stand after loading, so it matches the picture size when one is found.
	 */
	public LSPanel(String nomImage, double lambda1, double lambda2, double lambda3) {

		this.lambda1=lambda1;
		this.lambda2=lambda2;
		this.lambda3=lambda3;

		//Construction du level set à contour circulaire
		//à partir d'une image ressource...
		addMouseListener(this);
		setPreferredSize(new Dimension(w,h));
		setBackground(new Color(255,255,255));
		// changeImage sets w, h, biLiss and the preferred size from the picture. Without an image,
		// w and h keep their inherited values and inConstruction stays true.
		loadBundledImage(nomImage);
		if(bi!=null){
			inConstruction=false;
		}
//initialisation du level set à une fonction type dist. signée
		
		levelSet=new double[w][h];
		// Initial front: a circle of radius min(w,h)/2.5 centred on the image, stored as a signed
		// distance. With w=200 and h=100, rc=40 and the centre is (100,50): pixel (100,50) gets
		// -40, pixel (140,50) gets 0 and pixel (0,0) gets about 71.8.
		double rc=Math.min(w,h)/2.5;
		// w/2 and h/2 are integer divisions, so for an odd size the centre falls half a pixel
		// short of the true middle.
		double xc=w/2;
		double yc=h/2;
		
		// definition level set par une fct distance signée
		
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				levelSet[i][j]=Math.sqrt((i-xc)*(i-xc)+(j-yc)*(j-yc))-rc;
			}
		}
	}
	
	/**
	 * Takes over the weights, images, smoothing flag, capture flag and B-spline list of a BSPanel,
	 * sizes the panel to its image and fills the level set from the splines. The BSPanel must
	 * already hold an image, since its width and height are read without a check.
	 */
	public LSPanel (BSPanel BParea){
		
		lambda1=BParea.getLambda1();
		lambda2=BParea.getLambda2();
		lambda3=BParea.getLambda3();
		bi=BParea.getBufferedImage();
		biLiss=BParea.getLissBufferedImage();
		avecLissage=BParea.getSmoothing();

		capture=BParea.getCapture();
		ArrayList listeBS=BParea.getListBsp();

		addMouseListener(this);
		setPreferredSize(new Dimension(220,220));
		setBackground(new Color(255,255,255));
		w=bi.getWidth();
		h=bi.getHeight();
		setPreferredSize(new Dimension(w,h));
		levelSet=new double[w][h];

		constructLevelSet(listeBS);
	}

	/**
	 * Turns closed B-spline contours into a level set: contour pixels become 0, the region
	 * connected to pixel (0,0) becomes +ini and every other region -ini, after which
	 * regulDistances turns these plateaus into signed distances. Regions are grown with
	 * 4-connectivity, so a contour whose pixels touch only diagonally still separates them.
	 */
	private void constructLevelSet(ArrayList listeBS){
	
		//Construction du level set à partir des B-splines...

		int ini=Math.max(w,h);
		int n=listeBS.size();
		// wh is both the initial fill and the size of the label table; as a non-negative value it
		// marks a pixel still to be labelled, and every such pixel is overwritten by a label
		// during the scan.
		int wh=w*h;
		System.out.println (" wh = "+wh);
		
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				levelSet[i][j]=wh; //init
			}
		}
		
		//trace des contours des B-splines, les pixels du contour sont marqués -1
		for(int i=0;i<n;i++){
			BSpline BS=(BSpline)listeBS.get(i);
			int ni=BS.size();
			for(int j=0;j<ni;j++){
				BS.get(j).traceB(levelSet,-1);
			}
		}
		
		//étiquetage des composantes connexes par balayage ligne
		int rang=0;
		// Label equivalences found during the scan are passed to tryCorresp through this table,
		// which starts as the identity. wh entries suffice because at most one new label is issued
		// per pixel and (0,0) takes label 0 without one.
		int[] correspond=new int[wh];
		for(int i=0;i<wh;i++){
			correspond[i]=i;
		}
		
		// Label 0 goes to pixel (0,0), so whatever region touches that corner ends up as the
		// outside.
		levelSet[0][0]=rang;

		//cas ligne 0		
		for(int j=1;j<h;j++){
			// This loop walks the pixels with x = 0 along y, and the outer loop below handles x
			// from 1 on, so each pixel only looks at its neighbours at x-1 and y-1, which are
			// already labelled.
			if(levelSet[0][j]>=0){
				if(levelSet[0][j-1] >=0){
					levelSet[0][j] = levelSet[0][j-1];
				} else {
					levelSet[0][j] = ++rang;
				}
			}
			//else levelSet unchanged
		}
		
		//cas colonnes suivantes
		for(int i=1;i<w;i++){
			if(levelSet[i][0]>=0){
				if(levelSet[i-1][0] >=0){
					levelSet[i][0] = levelSet[i-1][0];
				} else {
					levelSet[i][0] = ++rang;
				}
			}
			
			for(int j=1;j<h;j++){
				
				if(levelSet[i][j]>=0){
					if(levelSet[i-1][j] >=0){
						//trouve même composante par similitude horizontale
						levelSet[i][j]=levelSet[i-1][j];
						
						// Both earlier neighbours are labelled but differ, so this pixel joins two
						// runs: it keeps the smaller label and the pair is recorded. Labels 3 at
						// x-1 and 5 at y-1 give the pixel 3 and the pair (3,5).
						if(levelSet[i][j-1] >=0 && levelSet[i][j]!=levelSet[i][j-1]){
						
							//memorisation de la correspondance
							int minLabel=(int) Math.min(levelSet[i][j-1],levelSet[i][j]);
							int maxLabel=(int) Math.max(levelSet[i][j-1],levelSet[i][j]);
							levelSet[i][j]=minLabel;
							tryCorresp (correspond, minLabel, maxLabel);
						
						}
						
					}else{
						if(levelSet[i][j-1] >=0){
							//continuation: trouve même composante par similitude verticale
							levelSet[i][j] = levelSet[i][j-1]; 
						}else{
							// Neither earlier neighbour is labelled, so a new region starts here.
							levelSet[i][j] = ++rang;
						}
					}

				}
				//else levelSet unchanged
			}
		}
		
		//raccroche toutes les chaines de correspondances.
		boolean fini=false;
		// Pointer jumping: each entry is replaced by the entry it points to until every entry
		// points to a label that points to itself. With entries 0,0,1,2 for labels 0 to 3, the
		// first pass sets labels 2 and 3 to 0 because it reuses entries updated earlier in the
		// same pass, and a second pass finds nothing to change.
		while(!fini){
			fini=true;
			for(int k=0;k<wh;k++){
				if(correspond[correspond[k]]!=correspond[k]){
					fini=false;
					correspond[k]=correspond[correspond[k]];
				}
			}
		}

		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				if(levelSet[i][j]>=0){
					// find corresp by following correspond + inside: <0, outside >0
					levelSet[i][j]=correspond[(int)levelSet[i][j]];
				}
				// After the lookup a non-contour pixel holds either 0, the corner region, or a
				// positive label of an enclosed region; a contour pixel still holds -1. The result
				// is a pure sign image with zeros on the contour.
				if (levelSet[i][j]>0) {
					levelSet[i][j] = -ini; // inside
				} else if (levelSet[i][j]==0) {
					levelSet[i][j]=ini; // outside
				} else if (levelSet[i][j]==-1) {
					// mark contour pixels with 0
					levelSet[i][j]=0.;
				}
			}
		}
		
		// The contour zeros become inner leaves in regulDistances and seed the inward propagation.
		regulDistances(0);
		
	}
	
	/**
	 * Returns the live array, not a copy, so writes through it change the segmentation until the
	 * field is next replaced.
	 */
	public double[][] getLevelSet(){
		return levelSet;
	}

	/**
	 * Writes two lines: the criterion number, then the three weights separated by single spaces;
	 * loadParameters reads this layout back. On an IOException only a message is printed.
	 */
	public void saveParameters(File f){

		String s;

		try{

			BufferedWriter bw=new BufferedWriter(new FileWriter(f));
			s=String.valueOf(criterion);
			bw.write(s+"\n");
			s=String.valueOf(lambda1)+" "+String.valueOf(lambda2)+" "+String.valueOf(lambda3);
			bw.write(s+"\n");
			bw.flush();
        		bw.close();
		} catch(IOException e){
			System.out.println("Unable to write in file "+f);
		}
	}

	/**
	 * Same two-line layout as the file version, appended to the text area.
	 */
	public void saveParameters(JTextArea ta){
		String s;
		s=String.valueOf(criterion);
		ta.append(s+"\n");
		s=String.valueOf(lambda1)+" "+String.valueOf(lambda2)+" "+String.valueOf(lambda3);
		ta.append(s+"\n");
	}

	/**
	 * Reads the two lines written by saveParameters into a new BSparam. Any failure returns null,
	 * including end of stream, where readLine gives null and trim throws, and a second line with
	 * fewer than three numbers.
	 */
	public BSparam loadParameters(BufferedReader flot){

		BSparam param=new BSparam();
		try{
			param.setCriterion(Integer.parseInt(flot.readLine().trim()));
			// trim runs first so no empty leading field appears, and splitting on one or more
			// spaces accepts extra spacing between the weights.
			String[] l=flot.readLine().trim().split(" +");
			param.setLambda1(Double.parseDouble(l[0]));
			param.setLambda2(Double.parseDouble(l[1]));
			param.setLambda3(Double.parseDouble(l[2]));
		} catch(Exception e){
			// read error, bad number or missing line
			System.out.println("Unable to read the parameters: "+e);
			return null;
		}
		return param;
	}
	
	//Procedures relatives aux B-splines

	public void saveVelsaTro(File f){}

	public String saveVelsaTroAsString(){
		return "";
	}

	public void loadVelsaTro(BufferedReader flot){}

	/**
	 * Resets the front to the same circle as the constructor over the existing array, which is
	 * assumed to be w by h; the array is not reallocated.
	 */
	public void clearVelsaTro(){
		//initialisation du level set à une fonction type dist. signée

		double rc=Math.min(w,h)/2.5;
		double xc=w/2;
		double yc=h/2;
		
		// definition level set par une fct distance signée
		
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				levelSet[i][j]=Math.sqrt((i-xc)*(i-xc)+(j-yc)*(j-yc))-rc;
			}
		}
		repaint();
	}
	
	/**
	 * Toggles the red fill of the inside region.
	 */
	public void changeDrawWithMask(){
	withMask =!withMask;
	repaint();
	}
	
	/**
	 * Toggles the distance-map view; the method and the field share a name.
	 */
	public void distMapShow(){
		distMapShow=!distMapShow;
		repaint();
	}

	public void setDistant(int i){}
	public void setClose(int i){}
	public void checkOverlapping(){}
	public void reorientCurv(){}
	public void cutVelsaTro(){}

	
	// Mouse Listening module
	
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}	
	
	/**
	 * The middle button toggles the mask display and the left button runs one criterion step; the
	 * left release below then regularises, so each left click costs one update and one distance
	 * rebuild.
	 */
	public void mousePressed(MouseEvent e) {
    //mais rien ne bouge tant que image==null
		if(e.getButton()==e.BUTTON2) {
			changeDrawWithMask();
		} else if(e.getButton()==e.BUTTON1) {
			evolve(true);
		}
	}
	/**
	 * A release with no image still calls regulDistances, which works on the level set alone.
	 */
	public void mouseReleased(MouseEvent e) {
		//régularisation et affichage au relâchement
		if(e.getButton()==e.BUTTON1) evolve(false);
	}

	//Procedures propres au level-set
	
	public void evolve(boolean press){

		// Without an image a press only repaints and the criterion step is skipped.
		if(press && bi==null) {
			paintImmediately(0,0,(int)getSize().getWidth(),(int)getSize().getHeight());
			return;
		}

		if (press) {
			// une itération du critère courant
			applyCrit();
		} else {
			// régularisation du level set en distance signée
			regulDistances(0);
		}
		
		// paintImmediately draws at once instead of queueing a repaint, so the state after the
		// press and after the release are each shown.
		paintImmediately(0,0,(int)getSize().getWidth(),(int)getSize().getHeight());
	}
		
	
	/**
	 * Two-region mean criterion: a pixel whose grey level is closer to the inside mean m1 than to
	 * the outside mean m0 gets a negative delta and is pulled inside. With lambda1=lambda2=1,
	 * lambda3=0, m1=50, m0=200 and I=60, delta = 100 - 19600 = -19500, which the clamp reduces to
	 * -100 for a 200 by 200 image.
	 */
	public void evolveMean(){

		// Both means are taken before the loop, so updates inside the loop do not move them; an
		// empty region yields -1, which is then used as its mean.
		double m0=meanOutside();
		double m1=meanInside();
		double curvature;
		int valeurPixel;
		double delta;

		for(int x=0; x<w; x++){
			for(int y=0; y<h; y++){

				valeurPixel=getI(x,y);
				curvature=getCurv(x,y); //=div (grad(phi)/|grad(phi)|
				//evacuation des termes négatifs
				if (curvature<0.) {
					// Only positive curvature is kept, so with a positive lambda3 this term only
					// ever raises the level set and moves pixels toward the outside.
					curvature=0.;
				}
				delta=lambda1*(valeurPixel-m1)*(valeurPixel-m1)
					-lambda2*(valeurPixel-m0)*(valeurPixel-m0)
					+lambda3*curvature;

//limitation de l'amplitude de delta
if (Math.abs(delta)> Math.max(w,h)/2) delta=Math.signum(delta)*Math.max(w,h)/2.;
				levelSet[x][y]=levelSet[x][y]+delta;

			}
		}
	}

	/**
	 * Variance-weighted criterion: each region adds log(1+V) + ((I-m)^2 - V)/(1+V). With v1=100,
	 * m1=50 and I=60 the inside term is log(101) + 0/101, about 4.62, so a pixel one standard
	 * deviation from its mean costs only the log term. Unlike evolveMean the step is not clamped.
	 */
	public void evolveVariance1(){

/* log (1+V) +((x-m)^2-V)/(1+V)*/

		double m0=meanOutside();
		double m1=meanInside();
		double v0=varianceOutside(m0);
		double v1=varianceInside(m1);
		double curvature;
		int valeurPixel;
		double delta;
		
		for(int x=0; x<w; x++){
			for(int y=0; y<h; y++){

				valeurPixel=getI(x,y);
				curvature=getCurv(x,y); //=div (grad(phi)/|grad(phi)|
				
				//evacuation des termes negatifs
				if (curvature<0.) {
					curvature=0.;
				}				
				delta=lambda1*(Math.log(1+v1)+  ((valeurPixel-m1)*(valeurPixel-m1)-v1)/(1+v1)) 
					-lambda2*(Math.log(1+v0)+ ( (valeurPixel-m0)*(valeurPixel-m0)-v0 )/(1+v0))
					+lambda3*curvature;
				levelSet[x][y]=levelSet[x][y]+ delta;
			}
		}
	}
		
	/**
	 * Same as evolveVariance1 without the log term: a pixel exactly one standard deviation from
	 * its region mean contributes 0 and closer pixels contribute negatively. With v1=100, m1=50
	 * and I=50 the inside term is -100/101, about -0.99.
	 */
	public void evolveVariance2(){

		/* ((x-m)^2-V)/(1+V)*/

		double m0=meanOutside();
		double m1=meanInside();
		double v0=varianceOutside(m0);
		double v1=varianceInside(m1);
		double curvature;
		int valeurPixel;
		double delta;
		
		for(int x=0; x<w; x++){
			for(int y=0; y<h; y++){

				valeurPixel=getI(x,y);
				curvature=getCurv(x,y); //=div (grad(phi)/|grad(phi)|
				
				//evacuation des termes negatifs
				if (curvature<0.) {
					curvature=0.;
				}				
				delta=lambda1*( ((valeurPixel-m1)*(valeurPixel-m1)-v1)/(1+v1)) 
					-lambda2*( ((valeurPixel-m0)*(valeurPixel-m0)-v0 )/(1+v0))
					+lambda3*curvature;
				levelSet[x][y]=levelSet[x][y]+ delta;
			}
		}
	}
	
	/** courbure pondérée par 1/(1+|grad I|), corrigée par le gradient du poids*/
	public void evolveGradient1(){

		// Weight c = 1/(1+|grad I|) from forward differences of the image; the update is
		// lambda1*(c*curvature - n.grad c), with n the unit normal of the level set. Since grad c
		// = -c^2 grad|grad I|, the c*c factors and the division by |grad I| appear below.
		double dxi, dyi, dxxi, dyyi, dxyi, normegi, ci, dyci, unegci, correctionCoubure;
		double dxci=0.;
		
		for(int i=1;i<w-2;i++){
			for(int j=1;j<h-2;j++){
			
				dxi=getI(i+1,j)-getI(i,j);
				dyi=getI(i,j+1)-getI(i,j);
				dxxi=getI(i+2,j)-2*getI(i+1,j)+getI(i,j);
				dyyi=getI(i,j+2)-2*getI(i,j+1)+getI(i,j);
				dxyi=getI(i+1,j+1)-getI(i+1,j)-getI(i,j+1)+getI(i,j);
				
				normegi=Math.sqrt(dxi*dxi+dyi*dyi);
				ci=1./(1.+normegi);
				
				dxci=0.;
				// On a flat patch |grad I| is 0, so the correction term is dropped and only
				// c*curvature remains, with c=1.
				if (normegi!=0.){
					dxci=-ci*ci*(dxi*dxxi+dyi*dxyi)/normegi;
					dyci=-ci*ci*(dxi*dxyi+dyi*dyyi)/normegi;
					double[] n=getNorm(i,j);
					unegci=n[0]*dxci+n[1]*dyci;
				}else{
					unegci=0.;
				}
				
				correctionCoubure=lambda1*(ci*getCurv(i,j)-unegci);
				
				// correction trop forte ignorée
				if (Math.abs(correctionCoubure)>Math.min(w,h)/3.) {
					// A correction above min(w,h)/3 is discarded rather than capped, leaving that
					// pixel unchanged for this step.
					correctionCoubure=0.;
				}
				levelSet[i][j]=levelSet[i][j]+correctionCoubure;

			}
		}
	}


	// courbure du level set au point (x,y), 0 près des bords droit et bas
	double getCurv(int x, int y){
		
		// Second differences reach x+2 and y+2, hence the limits w-3 and h-3; with no image the
		// curvature is 0 as well.
		if(bi==null || x>w-3 || y>h-3) return 0;
		
		double curvEuler=0.;
		double dxC=levelSet[x+1][y]-levelSet[x][y];
		double dyC=levelSet[x][y+1]-levelSet[x][y];
		double dxxC=levelSet[x+2][y]-2*levelSet[x+1][y]+levelSet[x][y];
		double dyyC=levelSet[x][y+2]-2*levelSet[x][y+1]+levelSet[x][y];
		double dxyC=levelSet[x+1][y+1]-levelSet[x+1][y]-levelSet[x][y+1]+levelSet[x][y];
		
		double normegC=Math.sqrt(dxC*dxC+dyC*dyC);
		// A flat level set has no normal, so 0 is returned instead of dividing by zero.
		if(normegC==0.) return 0.;
			
		// Curvature of the level lines, (pxx*py^2 - 2*px*py*pxy + pyy*px^2)/|grad p|^3, from
		// forward differences; for the initial cone it is about 1/r, e.g. about 0.05 twenty pixels
		// from the centre.
		curvEuler=(dxxC*dyC*dyC-2*dxC*dyC*dxyC+dyyC*dxC*dxC)/(normegC*normegC*normegC);
			
		//curvature=div (grad(phi)/|grad(phi)|
		return curvEuler;
	}
	
	/**
	 * Unit normal of the level lines by forward differences, e.g. differences 3 and 4 give (0.6,
	 * 0.8); a zero vector comes back without an image or on a flat spot. It reads x+1 and y+1, so
	 * x and y must stay below w-1 and h-1.
	 */
	double[] getNorm(int x, int y){

		double[] norm=new double[2];		
		if(bi==null) return norm;
		
		double dxC=levelSet[x+1][y]-levelSet[x][y];
		double dyC=levelSet[x][y+1]-levelSet[x][y];
		double normegC=Math.sqrt(dxC*dxC+dyC*dyC);
		if(normegC==0.) {
			norm[0]=0.;
			norm[1]=0.;
		}else{
			norm[0]=dxC/normegC;
			norm[1]=dyC/normegC;
		}

		return norm;
		
	}
	
	/* courbure pondérée par 1/(1+|grad I|^2), corrigée par le gradient du poids*/
	public void evolveGradient2(){

		double dxi, dyi, dxxi, dyyi, dxyi, normegi, ci, dyci, unegci, correctionCoubure;
		double dxci=0.;
		
		// This loop starts at 0 instead of 1; i+2 and j+2 still stay within w-1 and h-1.
		for(int i=0;i<w-2;i++){
			for(int j=0;j<h-2;j++){
			
				dxi=getI(i+1,j)-getI(i,j);
				dyi=getI(i,j+1)-getI(i,j);
				dxxi=getI(i+2,j)-2*getI(i+1,j)+getI(i,j);
				dyyi=getI(i,j+2)-2*getI(i,j+1)+getI(i,j);
				dxyi=getI(i+1,j+1)-getI(i+1,j)-getI(i,j+1)+getI(i,j);
				
				normegi=dxi*dxi+dyi*dyi;
				ci=1./(1.+normegi);
				
				dxci=0.;
				if (normegi!=0.){
					dxci=-2*ci*ci*(dxi*dxxi+dyi*dxyi);
					dyci=-2*ci*ci*(dxi*dxyi+dyi*dyyi);
					double[] n=getNorm(i,j);
					unegci=n[0]*dxci+n[1]*dyci;
				}else{
					unegci=0.;
				}
				
				correctionCoubure=lambda1*(ci*getCurv(i,j)-unegci);
				// correction trop forte ignorée
				if (Math.abs(correctionCoubure)>Math.min(w,h)/3.) {
					correctionCoubure=0.;
				}
				levelSet[i][j]=levelSet[i][j]+correctionCoubure;

			}
		}
	}

	/* (courbure + lambda2) pondérée par 1/(1+|grad I|)*/
	public void evolveGradient3(){

		// Update lambda1*c*(curvature + lambda2) with c = 1/(1+|grad I|). On a flat image with
		// lambda1=1, lambda2=0.5 and a straight front, each step adds 0.5 everywhere, so the
		// negative inside region shrinks; a negative lambda2 makes it grow, and strong edges,
		// where c is small, slow either motion.
		double di, dj, ci, correction;
		
		// The loops reach w-2 and h-2, where getCurv returns 0, so the last updated row and column
		// move by the lambda2 term alone.
		for(int i=0;i<w-1;i++){
			for(int j=0;j<h-1;j++){
			
				di=getI(i+1,j)-getI(i,j);
				dj=getI(i,j+1)-getI(i,j);
				ci=1./(1.+Math.sqrt(di*di+dj*dj));
				correction=lambda1*ci*(getCurv(i,j)+lambda2);
				// correction trop forte ignorée
				if (Math.abs(correction)>Math.min(w,h)/3.) {
					correction=0.;
				}				
				levelSet[i][j]=levelSet[i][j]+correction;
			}
		}
	}

	/* (courbure + lambda2) pondérée par 1/(1+|grad I|^2)*/
	public void evolveGradient4(){

		// Same as evolveGradient3 with c = 1/(1+|grad I|^2), which falls off faster at strong
		// edges: a gradient of 10 gives c about 0.01 here against about 0.09 there.
		double di, dj, ci, correction;
		
		for(int i=0;i<w-1;i++){
			for(int j=0;j<h-1;j++){
			
				di=getI(i+1,j)-getI(i,j);
				dj=getI(i,j+1)-getI(i,j);
				ci=1./(1.+(di*di+dj*dj));
				correction=lambda1*ci*(getCurv(i,j)+lambda2);
				// correction trop forte ignorée
				if (Math.abs(correction)>Math.min(w,h)/3.) {
					correction=0.;
				}				
				levelSet[i][j]=levelSet[i][j]+correction;
			}
		}
	}	
	
	/*method critere*/
	public double meanInside(){

		// Mean grey level over pixels with a negative value; pixels at exactly 0 count for neither
		// region. Returns -1 when the inside is empty and prints the mean and count on each call.
		double m=0.;
		int nb=0;

		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				if(levelSet[x][y]<0.) {
					m+=getI(x,y);
					nb++;
				}
			}
		}
		if(nb==0) return -1;
		m=m/nb;
		System.out.println(" mean = "+m+" with "+nb+" points.");
		return(m);
	}

	/**
	 * Population variance, divided by the count, of the inside pixels around the given mean; -1
	 * when there are none.
	 */
	public double varianceInside(double m){

		double v=0.;
		int val;
		int nb=0;
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				if(levelSet[x][y]<0.) {
					val=getI(x,y);
					v=v+(val-m)*(val-m);
					nb++;
				}
			}
		}
		if(nb==0) return -1;
		v=v/nb;
		return(v);
	}
		
	/**
	 * Mean over pixels with a positive value, -1 when there are none; unlike meanInside it prints
	 * nothing.
	 */
	public double meanOutside(){

		double m=0.;
		int nb=0;
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				if(levelSet[x][y]>0.) {
					m+=getI(x,y);
					nb++;
				}
			}
		}
		if(nb==0) return -1; //ie. moyenne impossible
		m=m/nb;
		return(m);
	}

	public double varianceOutside(double m){

		double v=0.;
		int val;
		int nb=0;
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				if(levelSet[x][y]>0.) {
					val=getI(x,y);
					v=v+(val-m)*(val-m);
					nb++;
				}
			}
		}
		if(nb==0) return -1;
		v=v/nb;
		return(v);
	}
	
	private void regulNeighbour(double[][] levelSetLines,int i1,int j1,int i2,int j2){		
		
		//normalisation si signes opposés
		double dist=Math.abs(levelSetLines[i1][j1])+Math.abs(levelSetLines[i2][j2]);
		if ( levelSetLines[i1][j1]*levelSetLines[i2][j2]<=0.) { //signes opposés
			if(dist!=0.) {
				levelSetLines[i1][j1]=levelSetLines[i1][j1]/dist;
				levelSetLines[i2][j2]=levelSetLines[i2][j2]/dist;
			} else {
				if(levelSetLines[i1][j1]>0.) {
					levelSetLines[i1][j1]=0.5;
					levelSetLines[i2][j2]=-0.5;
				} else {
					levelSetLines[i1][j1]=-0.5;
					levelSetLines[i2][j2]=0.5;
				}
			}
		}
	}
	
	/**
	 * Rebuilds an approximate signed distance to the front: each pixel keeps its sign, pixels next
	 * to a sign change get a value within 0.5 of zero, and two queue passes spread distances from
	 * them in steps of 1 and sqrt 2.
	 */
	public void regulDistances (int distant) {
	// recalcule une pseudo distance signée à partir du front

		double[][] levelSetLines=new double[w][h];
		// +ini and -ini mark pixels not yet reached. A neighbour is only updated when the new
		// value is closer to zero than its current one, so propagation stops where the distance
		// would pass ini and values stay within [-ini, ini].
		int ini=Math.max(w,h);
		boolean[][] inTree=new boolean[w][h];
		boolean[][] inLeaves=new boolean[w][h];
		double eps=Math.sqrt(2.);

		// init levelSetLines: +ini dehors, -ini dedans, 0 sur le contour
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				if(levelSet[i][j]>0){
					levelSetLines[i][j]=+ini;
				} else if(levelSet[i][j]<0) {
					levelSetLines[i][j]=-ini;
				}
			}
		}
		
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				inTree[i][j]=false;
				inLeaves[i][j]=false;
			}
		}
		// Inner leaves are pixels on the front and negative pixels with a positive 4-neighbour;
		// outer leaves are positive pixels with a 4-neighbour that is 0 or negative. Both flags
		// are set for leaves, so propagation never overwrites a leaf.
		ArrayList feuilleInterieure=new ArrayList();
		ArrayList feuilleExterieure=new ArrayList();
		
		// construction des deux feuilles (intérieure et extérieure) le long du front
		for(int i=1;i<w-1;i++){
			for(int j=1;j<h-1;j++){

				if(levelSetLines[i][j]==0) {
					feuilleInterieure.add(new Point(i,j));
					inLeaves[i][j]=true;
					inTree[i][j]=true;
				} else if(levelSetLines[i][j]<0 && (levelSetLines[i+1][j]>0 || levelSetLines[i][j+1]>0 || levelSetLines[i-1][j]>0 || levelSetLines[i][j-1]>0)) {
					feuilleInterieure.add(new Point(i,j));
					inLeaves[i][j]=true;
					inTree[i][j]=true;
				} else if(levelSetLines[i][j]>0 && (levelSetLines[i+1][j]<=0 || levelSetLines[i][j+1]<=0 || levelSetLines[i-1][j]<=0 || levelSetLines[i][j-1]<=0)) {
					feuilleExterieure.add(new Point(i,j));
					inLeaves[i][j]=true;
					inTree[i][j]=true;
				}
			}
		}
		
		// The border column x=0 and x=w-1, then the four corners and the top and bottom rows,
		// repeat the same test using only the neighbours that exist.
		for(int j=1;j<h-1;j++){
			if(levelSetLines[0][j]==0) {
					feuilleInterieure.add(new Point(0,j));
					inLeaves[0][j]=true;
					inTree[0][j]=true;
			} else if(levelSetLines[0][j]<0 && (levelSetLines[1][j]>0 || levelSetLines[0][j+1]>0 || levelSetLines[0][j-1]>0)) {
					feuilleInterieure.add(new Point(0,j));
					inLeaves[0][j]=true;
					inTree[0][j]=true;
			} else if(levelSetLines[0][j]>0 && (levelSetLines[1][j]<=0 || levelSetLines[0][j+1]<=0 || levelSetLines[0][j-1]<=0)) {
					feuilleExterieure.add(new Point(0,j));
					inLeaves[0][j]=true;
					inTree[0][j]=true;
			}

			if(levelSetLines[w-1][j]==0) {
				feuilleInterieure.add(new Point(w-1,j));
				inLeaves[w-1][j]=true;
				inTree[w-1][j]=true;
			} else if(levelSetLines[w-1][j]<0 && (levelSetLines[w-1][j+1]>0 || levelSetLines[w-2][j]>0 || levelSetLines[w-1][j-1]>0)) {
			    feuilleInterieure.add(new Point(w-1,j));
				inLeaves[w-1][j]=true;
				inTree[w-1][j]=true;
			} else if(levelSetLines[w-1][j]>0 && (levelSetLines[w-1][j+1]<=0 || levelSetLines[w-2][j]<=0 || levelSetLines[w-1][j-1]<=0)) {
			    feuilleExterieure.add(new Point(w-1,j));
				inLeaves[w-1][j]=true;
				inTree[w-1][j]=true;
			}
		}
		
		if(levelSetLines[0][0]==0) {
			feuilleInterieure.add(new Point(0,0));
			inTree[0][0]=true;
			inLeaves[0][0]=true;
		} else if(levelSetLines[0][0]<0 && (levelSetLines[1][0]>0 || levelSetLines[0][1]>0)) {
			feuilleInterieure.add(new Point(0,0));
			inLeaves[0][0]=true;
			inTree[0][0]=true;
		} else if(levelSetLines[0][0]>0 && (levelSetLines[1][0]<=0 || levelSetLines[0][1]<=0)) {
			feuilleExterieure.add(new Point(0,0));
			inLeaves[0][0]=true;
			inTree[0][0]=true;
		}

		if(levelSetLines[0][h-1]==0) {
			feuilleInterieure.add(new Point(0,h-1));
			inLeaves[0][h-1]=true;
			inTree[0][h-1]=true;
		} else if(levelSetLines[0][h-1]<0 && (levelSetLines[1][h-1]>0 || levelSetLines[0][h-2]>0)) {
			feuilleInterieure.add(new Point(0,h-1));
			inLeaves[0][h-1]=true;
			inTree[0][h-1]=true;
		} else if(levelSetLines[0][h-1]>0 && (levelSetLines[1][h-1]<=0 || levelSetLines[0][h-2]<=0)) {
			feuilleExterieure.add(new Point(0,h-1));
			inLeaves[0][h-1]=true;
			inTree[0][h-1]=true;
		}
		
		if(levelSetLines[w-1][0]==0) {
			feuilleInterieure.add(new Point(w-1,0));
			inLeaves[w-1][0]=true;
			inTree[w-1][0]=true;
		} else if(levelSetLines[w-1][0]<0 && (levelSetLines[w-1][1]>0 || levelSetLines[w-2][0]>0)) {
			feuilleInterieure.add(new Point(w-1,0));
			inLeaves[w-1][0]=true;
			inTree[w-1][0]=true;
		} else if(levelSetLines[w-1][0]>0 && (levelSetLines[w-1][1]<=0 || levelSetLines[w-2][0]<=0)) {
			feuilleExterieure.add(new Point(w-1,0));
			inLeaves[w-1][0]=true;
			inTree[w-1][0]=true;
		}

		if(levelSetLines[w-1][h-1]==0) {
			feuilleInterieure.add(new Point(w-1,h-1));
			inLeaves[w-1][h-1]=true;
			inTree[w-1][h-1]=true;
		} else if(levelSetLines[w-1][h-1]<0 && (levelSetLines[w-2][h-1]>0 || levelSetLines[w-1][h-2]>0)) {
			feuilleInterieure.add(new Point(w-1,h-1));
			inLeaves[w-1][h-1]=true;
			inTree[w-1][h-1]=true;
		} else if(levelSetLines[w-1][h-1]>0 && (levelSetLines[w-2][h-1]<=0 || levelSetLines[w-1][h-2]<=0)) {
			feuilleExterieure.add(new Point(w-1,h-1));
			inLeaves[w-1][h-1]=true;
			inTree[w-1][h-1]=true;
		}
		
		for(int i=1;i<w-1;i++){
			if(levelSetLines[i][0]==0) {
				feuilleInterieure.add(new Point(i,0));
				inLeaves[i][0]=true;
				inTree[i][0]=true;
			} else if(levelSetLines[i][0]<0 && (levelSetLines[i+1][0]>0 || levelSetLines[i][1]>0 || levelSetLines[i-1][0]>0)) {
				feuilleInterieure.add(new Point(i,0));
				inLeaves[i][0]=true;
				inTree[i][0]=true;
			} else if(levelSetLines[i][0]>0 && (levelSetLines[i+1][0]<=0 || levelSetLines[i][1]<=0 || levelSetLines[i-1][0]<=0)) {
				feuilleExterieure.add(new Point(i,0));
				inLeaves[i][0]=true;
				inTree[i][0]=true;
			}

		}
		
		for(int i=1;i<w-1;i++){
			if(levelSetLines[i][h-1]==0) {
				feuilleInterieure.add(new Point(i,h-1));
				inLeaves[i][h-1]=true;
				inTree[i][h-1]=true;
			} else if(levelSetLines[i][h-1]<0 && (levelSetLines[i+1][h-1]>0 || levelSetLines[i-1][h-1]>0 || levelSetLines[i][h-2]>0)) {
			    feuilleInterieure.add(new Point(i,h-1));
				inLeaves[i][h-1]=true;
				inTree[i][h-1]=true;
			} else if(levelSetLines[i][h-1]>0 && (levelSetLines[i+1][h-1]<=0 || levelSetLines[i-1][h-1]<=0 || levelSetLines[i][h-2]<=0)) {
			    feuilleExterieure.add(new Point(i,h-1));
				inLeaves[i][h-1]=true;
				inTree[i][h-1]=true;
			}
		}
		
		// init des feuilles, bornées à +/-0.5 autour du front
		double value;
		int i,j;
		
		// Leaf values come from the level set before regularisation, clamped to [-0.5,0] inside
		// and (0,0.5] outside, which keeps the sub-pixel position of the front: an inner leaf at
		// -0.2 stays -0.2, one at -3 becomes -0.5.
		for(int ptr=0;ptr<feuilleInterieure.size();ptr++){
			Point p=(Point)feuilleInterieure.get(ptr);
			i=(int)p.getX();
			j=(int)p.getY();
			
			levelSetLines[i][j]=Math.max(levelSet[i][j],-0.5);
		}
		
		
		for(int ptr=0;ptr<feuilleExterieure.size();ptr++){
			Point p=(Point)feuilleExterieure.get(ptr);
			i=(int)p.getX();
			j=(int)p.getY();
			
			levelSetLines[i][j]=Math.min(levelSet[i][j], 0.5);
		}

		// From here on the field points to the new array, so the old values are no longer
		// reachable through it.
		levelSet=levelSetLines;
		
		//propagation des distances depuis les feuilles intérieures (file, 8-voisinage)
		while(feuilleInterieure.size()>0){
			
			// The queue holds points whose value may still spread; inLeaves keeps a point from
			// being queued twice.
			Point p=(Point)feuilleInterieure.get(0);
			i=(int)p.getX();
			j=(int)p.getY();
			
			// Once taken from the queue a pixel is settled, and no later neighbour changes it.
			inTree[i][j]=true;

			// Inside, a neighbour is raised to value-1 or value-sqrt 2 only if that is closer to
			// zero than what it holds; from a leaf at -0.5, a 4-neighbour at -ini becomes -1.5 and
			// a diagonal one about -1.91. Positive pixels fail the test, so this pass never
			// crosses the front.
			value=levelSet[i][j];
			
			//4-voisinage
			if (i>0 && !inTree[i-1][j] && levelSet[i-1][j]<value-1) {
				levelSet[i-1][j]=value-1;
				if (!inLeaves[i-1][j]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i-1,j));
					inLeaves[i-1][j]=true;
				}
			} 

			if (i<w-1 && !inTree[i+1][j] && levelSet[i+1][j]<value-1) {
				levelSet[i+1][j]=value-1;
				if(!inLeaves[i+1][j]){
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i+1,j));
					inLeaves[i+1][j]=true;
				}
			} 
			
			if (j>0 && !inTree[i][j-1] && levelSet[i][j-1]<value-1) {
				levelSet[i][j-1]=value-1;
				if (!inLeaves[i][j-1]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i,j-1));
					inLeaves[i][j-1]=true;
				}
			} 
			
			if (j<h-1 && !inTree[i][j+1] && levelSet[i][j+1]<value-1) {
				levelSet[i][j+1]=value-1;
				if (!inLeaves[i][j+1]){
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i,j+1));
					inLeaves[i][j+1]=true;
				}
			} 
			
			//diagonales
			if (i<w-1 && j<h-1  && !inTree[i+1][j+1] && levelSet[i+1][j+1]<value-eps) {
				levelSet[i+1][j+1]=value-eps;
				if (!inLeaves[i+1][j+1]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i+1,j+1));
					inLeaves[i+1][j+1]=true;
				}
			}
			
			if (i<w-1 && j>0   && !inTree[i+1][j-1] && levelSet[i+1][j-1]<value-eps) {
				levelSet[i+1][j-1]=value-eps;
				if (!inLeaves[i+1][j-1]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i+1,j-1));
					inLeaves[i+1][j-1]=true;
				}
			}
			
			if (i>0 && j<h-1  && !inTree[i-1][j+1] && levelSet[i-1][j+1]<value-eps) {
				levelSet[i-1][j+1]=value-eps;
				if (!inLeaves[i-1][j+1]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i-1,j+1));
					inLeaves[i-1][j+1]=true;
				}
			}
			if (i>0 && j>0  && !inTree[i-1][j-1] && levelSet[i-1][j-1]<value-eps) {
				levelSet[i-1][j-1]=value-eps;
				if (!inLeaves[i-1][j-1]) {
					feuilleInterieure.add(feuilleInterieure.size(),new Point(i-1,j-1));
					inLeaves[i-1][j-1]=true;
				}
			}
				
			feuilleInterieure.remove(0);
		}

		//propagation des distances depuis les feuilles extérieures (file, 8-voisinage)
		while(feuilleExterieure.size()>0){
		
			Point p=(Point)feuilleExterieure.get(0);
			i=(int)p.getX();
			j=(int)p.getY();
			
			inTree[i][j]=true;

			// Mirror of the inside pass: neighbours are lowered to value+1 or value+sqrt 2, and
			// zero or negative pixels never satisfy the test.
			value=levelSet[i][j];

			//4-voisinage
			if (i>0 && !inTree[i-1][j] && levelSet[i-1][j]>value+1) {
				levelSet[i-1][j]=value+1;
				if (!inLeaves[i-1][j]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i-1,j));
					inLeaves[i-1][j]=true;
				}
			} 

			if (i<w-1 && !inTree[i+1][j] && levelSet[i+1][j]>value+1) {
				levelSet[i+1][j]=value+1;
				if(!inLeaves[i+1][j]) {
					feuilleExterieure.add(feuilleExterieure.size(), new Point(i+1,j));
					inLeaves[i+1][j]=true;
				}
			} 
			
			if (j>0 && !inTree[i][j-1] && levelSet[i][j-1]>value+1) {
				levelSet[i][j-1]=value+1;
				if (!inLeaves[i][j-1]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i,j-1));
					inLeaves[i][j-1]=true;
				}
			} 
			
			if (j<h-1  && !inTree[i][j+1] && levelSet[i][j+1]>value+1) {
				levelSet[i][j+1]=value+1;
				if (!inLeaves[i][j+1]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i,j+1));
					inLeaves[i][j+1]=true;
				}
			} 
			
			//diagonales
			if (i<w-1 && j<h-1 && !inTree[i+1][j+1] && levelSet[i+1][j+1]>value+eps) {
				levelSet[i+1][j+1]=value+eps;
				if (!inLeaves[i+1][j+1]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i+1,j+1));
					inLeaves[i+1][j+1]=true;
				}
			} 
			if (i<w-1 && j>0 && !inTree[i+1][j-1] && levelSet[i+1][j-1]>value+eps) {
				levelSet[i+1][j-1]=value+eps;
				if (!inLeaves[i+1][j-1]){
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i+1,j-1));
					inLeaves[i+1][j-1]=true;
				}
			} 
			if (i>0 && j<h-1 && !inTree[i-1][j+1] && levelSet[i-1][j+1]>value+eps) {
				levelSet[i-1][j+1]=value+eps;
				if (!inLeaves[i-1][j+1]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i-1,j+1));
					inLeaves[i-1][j+1]=true;
				}
			} 
			if (i>0 && j>0 && !inTree[i-1][j-1] && levelSet[i-1][j-1]>value+eps) {
				levelSet[i-1][j-1]=value+eps;
				if (!inLeaves[i-1][j-1]) {
					feuilleExterieure.add(feuilleExterieure.size(),new Point(i-1,j-1));
					inLeaves[i-1][j-1]=true;
				}
			}
			
			feuilleExterieure.remove(0);
		}

		// sauvegarde de la carte des distances puis du level set affiché
		if (capture) {
			// Distances are truncated and capped at 255; 257 puts that byte in green and blue and
			// 65537 in red and blue, so -10 gives 2570, green 10 and blue 10.
			BufferedImage image=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			for(i=0;i<w;i++){
				for(j=0;j<h;j++){
					int couleur;
					if(levelSet[i][j]<0.) {
						couleur=Math.min(255,(int)-levelSet[i][j])*257; // vert + bleu
					} else {
						couleur=Math.min(255,(int)levelSet[i][j])*65537; // rouge + bleu
					}
					image.setRGB(i,j,couleur);
				}
			}
			try {
				// File names are padded to two digits below 10, e.g. regul03.png.
				if (iter<10) {
					ImageIO.write(image,"png",new File("regul0"+iter+".png"));
				} else {
					ImageIO.write(image,"png",new File("regul"+iter+".png"));
				}
			} catch(Exception e) {
				System.out.println("pas de regul bd");
			}
			// The panel is then painted over the same image, so the second file shows the distance
			// map covered by whatever paintComponent draws.
			paintComponent(image.getGraphics());
			try {
				if (iter<10) {
					ImageIO.write(image,"png",new File("levelset0"+iter+".png"));
				} else {
					ImageIO.write(image,"png",new File("levelset"+iter+".png"));
				}
			} catch(Exception e) {
				System.out.println("pas de regul bd");
			}
			iter++;
		}
		
	}// end method regulDistances


	public void paintComponent(Graphics g){

		g.setColor(Color.WHITE);
		super.paintComponent(g); 
		Graphics2D g2=(Graphics2D)g;

		// Outside is shown in magenta and inside in cyan, with brightness 510*|phi|/(ini+1) capped
		// at 255: with ini=200 a value of 50 gives 126, and values above about ini/2 are
		// saturated.
		if (distMapShow) {
			int ini=Math.max(w,h);
			// The outer ring of pixels is left unpainted in both views because neighbours at i-1
			// and j-1 are read.
			for(int i=1;i<w-1;i++){
				for(int j=1;j<h-1;j++){
					if(levelSet[i][j]>0) {
						int k=Math.max(0,Math.min(255,(int)(510.*levelSet[i][j]/(ini+1)))); 
						g.setColor(new Color(k,0,k));
					} else {
						int k=Math.max(0,Math.min(255,(int)(-510.*levelSet[i][j]/(ini+1)))); 
						g.setColor(new Color(0,k,k));
					}
					g.fillRect(i,j,1,1);
					
					//front en blanc
					if (levelSet[i][j]*levelSet[i-1][j]<=0 || levelSet[i][j]*levelSet[i][j-1]<=0) {
						// The product with the left or upper neighbour is 0 or negative at a sign
						// change, and a 3 by 3 white square is drawn around such a pixel.
						g.setColor(Color.WHITE);
						g.fillRect(i-1,j-1,3,3);
					}
				}
			}
		
		} else if (bi!=null) {
		
			g2.drawImage(bi,null,0,0);

			// agrandissement du level set si l'image est plus grande
			if( w>levelSet.length || h>levelSet[0].length ) {
				// The image has become larger than the array, so the array is replaced by a w by h
				// one padded with +ini, which is outside; painting therefore changes the level
				// set.
				int ini=Math.max(w,h);
				double[][] initIntermediaire=new double[w][h];

				for(int i=0;i<w;i++) {
					for(int j=0;j<h;j++) {
						initIntermediaire[i][j]=ini;
					}
				}
				
				for(int i=0;i<Math.min(levelSet.length,w);i++) {
					for(int j=0;j<Math.min(levelSet[0].length,h);j++) {
						initIntermediaire[i][j]=levelSet[i][j]; 
					}
				}
				
				levelSet=initIntermediaire;
			}

			if (withMask) {
				g.setColor(Color.RED);

				for(int i=0;i<w;i++){
					for(int j=0;j<h;j++){
						if(levelSet[i][j]<0.) {
							g.fillRect(i,j,1,1);
						}
					}
				}
			}
			//affichage zero level set
			for(int i=1;i<w-1;i++){
				for(int j=1;j<h-1;j++){
					// A front pixel is a non-positive pixel with at least one non-negative
					// 8-neighbour, drawn as a green dot of diameter 4.
					if(levelSet[i][j]<=0 && 
						(levelSet[i][j-1]>=0 || levelSet[i-1][j-1]>=0
							|| levelSet[i-1][j]>=0 || levelSet[i][j+1]>=0
							|| levelSet[i+1][j+1]>=0 || levelSet[i+1][j]>=0
							|| levelSet[i-1][j+1]>=0 || levelSet[i+1][j-1]>=0) ) {
						
						g.setColor(Color.GREEN);
						g.fillOval(i-2,j-2,4,4);
					
					}
				}
			}

		}
	}
		
		
	/**
	 * One thinning pass over pixels equal to -1, in two sub-passes that each mark removable pixels
	 * and then set them to ini; marks are applied only after a whole sub-pass so each decision
	 * sees the same image. The input is copied, the copy is returned, and the outer ring is never
	 * examined.
	 */
	public double[][] thin(double[][] levelSet){
	//une passe d'amincissement des pixels marqués -1, en deux sous-passes
	
		int ini=Math.max(w,h);
		int[][] marques=new int[w][h];		
		double[][] levelSetFin=new double[w][h];		
		boolean[] voisins=new boolean[8];
		int k;
		
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				marques[i][j]=0;
				levelSetFin[i][j]=levelSet[i][j];
			}
		}
		for(int i=1;i<w-1;i++){
			for(int j=1;j<h-1;j++){
				if(levelSetFin[i][j]==-1) {
				
					// Neighbours are listed in a circle around (i,j): index 0 at j+1, then 1 to 7
					// turning through i+1, j-1 and i-1, so consecutive indices are adjacent
					// pixels.
					voisins[0]=(levelSetFin[i][j+1]==-1);
					voisins[1]=(levelSetFin[i+1][j+1]==-1);
					voisins[2]=(levelSetFin[i+1][j]==-1);
					voisins[3]=(levelSetFin[i+1][j-1]==-1);
					voisins[4]=(levelSetFin[i][j-1]==-1);
					voisins[5]=(levelSetFin[i-1][j-1]==-1);
					voisins[6]=(levelSetFin[i-1][j]==-1);
					voisins[7]=(levelSetFin[i-1][j+1]==-1);
				
				// entre deux et six voisins
				int nb=0;
				for(k=0;k<8;k++) {
					if(voisins[k]) {
						nb++;
					}
				}
				
				// A pixel with fewer than 2 neighbours ends a line and one with 7 or 8 lies inside
				// a blob; both are kept.
				if(nb>=2 && nb<=6) {
					int c=0;
					// c counts false-to-true steps around the circle, including the wrap from 7 to
					// 0. A pixel on a straight one-pixel line along j has only neighbours 0 and 4,
					// giving c = 2, so it is kept and the line is not broken.
					for(k=0;k<7;k++) {
						if(!voisins[k] && voisins[k+1]) {
							c++;
						}
					}
						
					if(!voisins[7] && voisins[0]) {
						c++;
					}
					
					//si un et un seul croisement du fond et de la forme alors point supprimable
					if(c==1 && !(voisins[0] && voisins[2] && voisins[4] ) && 
								!(voisins[2] && voisins[4] && voisins[6] ) ){
						// This sub-pass forbids removal when neighbours 0, 2 and 4 or 2, 4 and 6
						// are all set; the second sub-pass tests 0, 2, 6 and 0, 4, 6 instead, so
						// the two sub-passes remove different pixels.
						marques[i][j]=255;
					}
				}
			}
			}
		}
		
		//suppression de tous les points marqués
		for(int i=1;i<w-1;i++){
			for(int j=1;j<h-1;j++){
				if(marques[i][j]!=0){
					// Removed pixels become ini, a positive value, so they no longer match -1 in
					// later tests.
					levelSetFin[i][j]=ini;
					marques[i][j]=0;
				}
			}
		}

		//seconde sous-passe
		for(int i=1;i<w-1;i++){
			for(int j=1;j<h-1;j++){
				if(levelSetFin[i][j]==-1) {
				
					voisins[0]=(levelSetFin[i][j+1]==-1);
					voisins[1]=(levelSetFin[i+1][j+1]==-1);
					voisins[2]=(levelSetFin[i+1][j]==-1);
					voisins[3]=(levelSetFin[i+1][j-1]==-1);
					voisins[4]=(levelSetFin[i][j-1]==-1);
					voisins[5]=(levelSetFin[i-1][j-1]==-1);
					voisins[6]=(levelSetFin[i-1][j]==-1);
					voisins[7]=(levelSetFin[i-1][j+1]==-1);
				
				int nb=0;
				for(k=0;k<8;k++) {
					if(voisins[k]) {
						nb++;
					}
				}
				
				if(nb>=2 && nb<=6) {
			
					int c=0;
					for(k=0;k<7;k++) {
						if(!voisins[k] && voisins[k+1]) {
							c++;
						}
					}
					
					if(!voisins[7] && voisins[0]) {
						c++;
					}
					
					//si un et un seul croisement du fond et de la forme alors point supprimable
					if(c==1 && !(voisins[0] && voisins[2] && voisins[6]) 
								&& !(voisins[0] && voisins[4] && voisins[6]) ){
						marques[i][j]=255;
						
						}
					}
				}
			}
		}
		
		//suppression de tous les points marqués
		for(int i=1;i<w-1;i++){
			for(int j=1;j<h-1;j++){
				if(marques[i][j]!=0){
					levelSetFin[i][j]=ini;
					marques[i][j]=0;
				}
			}
		}

		return levelSetFin;
	}
	

	/**
	 * Repeats thin until a pass changes nothing, copying each result into the given array, which
	 * is modified in place. Each pass can only turn -1 pixels into ini, so the loop ends after at
	 * most one pass per -1 pixel plus a final pass that finds no change.
	 */
	public void skelett(double[][] levelSet){
	
		boolean stable;
		double[][] levelSetFin;
		// amincissement répété jusqu'à stabilité
		do{
			stable=true;
			levelSetFin=thin(levelSet);
			for(int i=0;i<w;i++){
				for(int j=0;j<h;j++){
					if(levelSetFin[i][j]!=levelSet[i][j]) {
						levelSet[i][j]=levelSetFin[i][j];
						stable=false;
					}
				}
			}
		} while (!stable);
	
		System.out.println("");
		}
}
