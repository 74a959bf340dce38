package velsatro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JTextArea;

/**
 * Panel that segments the image with closed B-splines: each point of a curve moves along its
 * normal, which points inside, so a positive step shrinks the curve.
 */
public class BSPanel extends SegPanel implements MouseListener {

	// couleur des traces des courbes précédentes (capture)
	private static final Color TRACE_COLOR = Color.YELLOW;

	private ArrayList listBsp = new ArrayList(); // courbes courantes
	private ArrayList traces = new ArrayList();  // courbes précédentes gardées par la capture
	private int form = BSpline.CIRCLE;           // forme de la courbe initiale
	private int close = BSpline.CLOSE;
	private int distant = BSpline.DISTANT;

	// nombre de courbes contenant chaque pixel, cumulé par BSpline.createMask
	private int[][] DROP;
	private boolean distMapShow = false; // show the region map

	/* Constructeur */

	public BSPanel(double lambda1, double lambda2, double lambda3) {

		this.lambda1=lambda1;
		this.lambda2=lambda2;
		this.lambda3=lambda3;

		addMouseListener(this);
		setPreferredSize(new Dimension(w,h));
		setBackground(new Color(255,255,255));
		loadBundledImage(IMAGE_FILENAME);
		clearVelsaTro();
	}

	public ArrayList getListBsp() {
		return listBsp;
	}

	public void setForm(int f) {form = f;}

	// donne à une courbe les bornes d'espacement du panel
	private BSpline spaced(BSpline bs) {
		bs.setClose(close);
		bs.setDistant(distant);
		return bs;
	}

	public void setClose(int t) {
		close = t;
		for (int i=0;i<listBsp.size();i++) ((BSpline)listBsp.get(i)).setClose(t);
	}

	public void setDistant(int t) {
		distant = t;
		for (int i=0;i<listBsp.size();i++) ((BSpline)listBsp.get(i)).setDistant(t);
	}

	/**
	 * Back to one initial curve of the current form; the traces are dropped.
	 */
	public void clearVelsaTro() {
		ArrayList l = new ArrayList();
		l.add(spaced(new BSpline(form, w, h)));
		listBsp = l;
		traces = new ArrayList();
		repaint();
	}

	// enlève les courbes de moins de 3 points
	private void dropSmall() {
		for (int i=listBsp.size()-1;i>=0;i--) {
			if (((BSpline)listBsp.get(i)).size()<3) listBsp.remove(i);
		}
	}

	// Mouse Listening module

	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * Left press runs one step of the criterion; releasing it checks the spacing of the points
	 * and cuts the curves that cross themselves.
	 */
	public void mousePressed(MouseEvent e) {
		if(e.getButton()==e.BUTTON1) evolve(true);
	}
	public void mouseReleased(MouseEvent e) {
		if(e.getButton()==e.BUTTON1) evolve(false);
	}

	public void evolve(boolean press) {

		// With no image, a press only repaints.
		if(press && bi==null) {
			paintImmediately(0,0,(int)getSize().getWidth(),(int)getSize().getHeight());
			return;
		}

		if (press) {
			// garde la trace des courbes avant l'itération
			if (capture) {
				for (int i=0;i<listBsp.size();i++) traces.add(((BSpline)listBsp.get(i)).clone());
			}
			// une itération du critère courant
			applyCrit();
		} else {
			// contrôle de l'espacement des points puis découpe des courbes croisées
			for (int i=0;i<listBsp.size();i++) ((BSpline)listBsp.get(i)).checkDistances();
			dropSmall();
			checkOverlapping();
		}

		paintImmediately(0,0,(int)getSize().getWidth(),(int)getSize().getHeight());
	}

	// remplit DROP avec l'intérieur de toutes les courbes
	private void computeDrop() {
		DROP = new int[w][h];
		for (int i=0;i<listBsp.size();i++) {
			((BSpline)listBsp.get(i)).createMask(DROP, w, h, w, h, 1);
		}
	}

	/*method critere*/

	// moyenne des pixels de la région (intérieur ou extérieur), ou leur variance autour de m;
	// -1 pour une région vide
	private double regionStat(boolean inside, boolean variance, double m) {
		double s=0.;
		int nb=0;
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				if((DROP[x][y]>0)==inside) {
					int val=getI(x,y);
					s+=variance?(val-m)*(val-m):val;
					nb++;
				}
			}
		}
		if(nb==0) return -1;
		return s/nb;
	}

	public double meanInside() {return regionStat(true, false, 0.);}
	public double varianceInside(double m) {return regionStat(true, true, m);}
	public double meanOutside() {return regionStat(false, false, 0.);}
	public double varianceOutside(double m) {return regionStat(false, true, m);}

	public void evolveMean() {evolvePoints(MEAN);}
	public void evolveVariance1() {evolvePoints(VARIANCE1);}
	public void evolveVariance2() {evolvePoints(VARIANCE2);}
	public void evolveGradient1() {evolvePoints(GRADIENT1);}
	public void evolveGradient2() {evolvePoints(GRADIENT2);}
	public void evolveGradient3() {evolvePoints(GRADIENT3);}
	public void evolveGradient4() {evolvePoints(GRADIENT4);}

	/**
	 * Moves every point P along its normal by the delta that LSPanel's method for crit gives at
	 * the pixel of P, with the curvature and normal of P in place of the level set's.
	 */
	private void evolvePoints(int crit) {

		double m0=0., m1=0., v0=0., v1=0.;
		if (crit<GRADIENT1) {
			computeDrop();
			m0=meanOutside();
			m1=meanInside();
			v0=varianceOutside(m0);
			v1=varianceInside(m1);
		}
		// pixels that LSPanel's loop for this criterion reads: [lo, w-hi] x [lo, h-hi]
		int lo=(crit==GRADIENT1)?1:0;
		int hi=(crit==GRADIENT1 || crit==GRADIENT2)?3:((crit>=GRADIENT3)?2:1);

		for (int k=0;k<listBsp.size();k++) {
			BSpline bs=(BSpline)listBsp.get(k);
			for (int n=0;n<bs.size();n++) {
				BSPoint P=bs.get(n);
				int x=(int)Math.max(lo,Math.min(w-hi,Math.round(P.getXP())));
				int y=(int)Math.max(lo,Math.min(h-hi,Math.round(P.getYP())));
				double curv=P.getCurv();
				//evacuation des termes négatifs
				double curvature=Math.max(curv,0.);
				int valeurPixel=getI(x,y);
				double delta;

				switch (crit) {
				case VARIANCE1:
					delta=lambda1*(Math.log(1+v1)+  ((valeurPixel-m1)*(valeurPixel-m1)-v1)/(1+v1))
						-lambda2*(Math.log(1+v0)+ ( (valeurPixel-m0)*(valeurPixel-m0)-v0 )/(1+v0))
						+lambda3*curvature;
					break;
				case VARIANCE2:
					delta=lambda1*( ((valeurPixel-m1)*(valeurPixel-m1)-v1)/(1+v1))
						-lambda2*( ((valeurPixel-m0)*(valeurPixel-m0)-v0 )/(1+v0))
						+lambda3*curvature;
					break;
				case GRADIENT1:
				case GRADIENT2: {
					double dxi=getI(x+1,y)-getI(x,y);
					double dyi=getI(x,y+1)-getI(x,y);
					double dxxi=getI(x+2,y)-2*getI(x+1,y)+getI(x,y);
					double dyyi=getI(x,y+2)-2*getI(x,y+1)+getI(x,y);
					double dxyi=getI(x+1,y+1)-getI(x+1,y)-getI(x,y+1)+getI(x,y);
					// |grad I| for gradient1, |grad I|^2 for gradient2
					double normegi=(crit==GRADIENT1)?Math.sqrt(dxi*dxi+dyi*dyi):dxi*dxi+dyi*dyi;
					double ci=1./(1.+normegi);
					double unegci=0.;
					if (normegi!=0.) {
						// gradient du poids ci
						double cx=(crit==GRADIENT1)?-ci*ci*(dxi*dxxi+dyi*dxyi)/normegi:-2*ci*ci*(dxi*dxxi+dyi*dxyi);
						double cy=(crit==GRADIENT1)?-ci*ci*(dxi*dxyi+dyi*dyyi)/normegi:-2*ci*ci*(dxi*dxyi+dyi*dyyi);
						unegci=P.getXNorm()*cx+P.getYNorm()*cy;
					}
					delta=lambda1*(ci*curv-unegci);
					// correction trop forte ignorée
					if (Math.abs(delta)>Math.min(w,h)/3.) delta=0.;
					break;
				}
				case GRADIENT3:
				case GRADIENT4: {
					double di=getI(x+1,y)-getI(x,y);
					double dj=getI(x,y+1)-getI(x,y);
					double ci=1./(1.+((crit==GRADIENT3)?Math.sqrt(di*di+dj*dj):di*di+dj*dj));
					delta=lambda1*ci*(curv+lambda2);
					// correction trop forte ignorée
					if (Math.abs(delta)>Math.min(w,h)/3.) delta=0.;
					break;
				}
				default:
					delta=lambda1*(valeurPixel-m1)*(valeurPixel-m1)
						-lambda2*(valeurPixel-m0)*(valeurPixel-m0)
						+lambda3*curvature;
					//limitation de l'amplitude de delta
					if (Math.abs(delta)> Math.max(w,h)/2) delta=Math.signum(delta)*Math.max(w,h)/2.;
				}
				P.addP(delta, w, h);
			}
			bs.computeQ();
		}
	}

	public void regulDistances(int k) {
		for (int i=0;i<listBsp.size();i++) ((BSpline)listBsp.get(i)).regulDistances(k);
		dropSmall();
		repaint();
	}

	/**
	 * Cuts every curve that crosses itself in two; a cut piece comes out reversed, so every curve
	 * is reoriented afterwards.
	 */
	public void cutVelsaTro() {
		for (int i=0;i<listBsp.size();i++) {
			BSpline piece=((BSpline)listBsp.get(i)).cutBSpline(w, h);
			if (piece!=null) listBsp.add(spaced(piece));
		}
		dropSmall();
		reorientCurv();
	}

	public void checkOverlapping() {
		for (int i=0;i<listBsp.size();i++) {
			if (((BSpline)listBsp.get(i)).isIntersect(w, h)) {
				cutVelsaTro();
				return;
			}
		}
	}

	public void reorientCurv() {
		for (int i=0;i<listBsp.size();i++) ((BSpline)listBsp.get(i)).reorientCurv();
		repaint();
	}

	//Procedures relatives aux B-splines

	/**
	 * For each curve, its number of points, then one "x y" line per point.
	 */
	public String saveVelsaTroAsString() {
		String s="";
		for (int i=0;i<listBsp.size();i++) s+=((BSpline)listBsp.get(i)).createString();
		return s;
	}

	public void saveVelsaTro(File f) {
		try{
			BufferedWriter bw=new BufferedWriter(new FileWriter(f));
			bw.write(saveVelsaTroAsString());
			bw.close();
		} catch(IOException e){
			System.out.println("Unable to write in file "+f);
		}
	}

	public void loadVelsaTro(BufferedReader flot) {
		ArrayList l=new ArrayList();
		try{
			String line;
			while ((line=flot.readLine())!=null) {
				if (line.trim().length()==0) continue;
				int nb=Integer.parseInt(line.trim());
				BSpline bs=spaced(new BSpline());
				for (int i=0;i<nb;i++) {
					String[] xy=flot.readLine().trim().split(" +");
					bs.add(new BSPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
				}
				bs.computeQ();
				l.add(bs);
			}
			listBsp=l;
		} catch(Exception e){
			// read error, bad number or missing line: the current curves are kept
			System.out.println("Unable to read the curves: "+e);
		}
		repaint();
	}

	private BSparam getParam() {
		BSparam p=new BSparam();
		p.setClose(close);
		p.setDistant(distant);
		p.setCriterion(criterion);
		p.setLambda1(lambda1);
		p.setLambda2(lambda2);
		p.setLambda3(lambda3);
		return p;
	}

	/**
	 * File format: the "name = value" lines of BSparam.toString().
	 */
	public void saveParameters(File f) {
		try{
			BufferedWriter bw=new BufferedWriter(new FileWriter(f));
			bw.write(getParam().toString()+"\n");
			bw.close();
		} catch(IOException e){
			System.out.println("Unable to write in file "+f);
		}
	}

	public void saveParameters(JTextArea ta) {
		ta.append(getParam().toString()+"\n");
	}

	public BSparam loadParameters(BufferedReader flot) {
		Properties pr=new Properties();
		BSparam p=new BSparam();
		try{
			pr.load(flot);
			p.setClose(Integer.parseInt(pr.getProperty("close","")));
			p.setDistant(Integer.parseInt(pr.getProperty("distant","")));
			p.setCriterion(Integer.parseInt(pr.getProperty("criterion","")));
			p.setLambda1(Double.parseDouble(pr.getProperty("lambda1","")));
			p.setLambda2(Double.parseDouble(pr.getProperty("lambda2","")));
			p.setLambda3(Double.parseDouble(pr.getProperty("lambda3","")));
		} catch(IOException | NumberFormatException e){
			System.out.println("Unable to read the parameters: "+e);
			return null;
		}
		return p;
	}

	public void distMapShow() {
		distMapShow=!distMapShow;
		if (distMapShow) computeDrop();
		repaint();
	}

	/**
	 * Draws the image, or the region map, then the traces and the curves.
	 */
	public void paintComponent(Graphics g) {

		super.paintComponent(g);

		if (distMapShow) {
			// plus un pixel est dans de courbes, plus il est clair
			for(int i=0;i<DROP.length;i++){
				for(int j=0;j<DROP[0].length;j++){
					int k=Math.min(255,100*DROP[i][j]);
					g.setColor(new Color(k,0,k));
					g.fillRect(i,j,1,1);
				}
			}
		} else if (bi!=null) {
			((Graphics2D)g).drawImage(bi,null,0,0);
		}
		ArrayList t=traces;
		for (int i=0;i<t.size();i++) ((BSpline)t.get(i)).paint(g, TRACE_COLOR);
		ArrayList l=listBsp;
		for (int i=0;i<l.size();i++) ((BSpline)l.get(i)).paint(g, BS_COLORS[i % BS_COLORS.length]);
	}
}
