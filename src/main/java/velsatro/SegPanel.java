package velsatro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public abstract class SegPanel extends JPanel {

    protected static final String IMAGE_FILENAME = "test.jpg";

 // détermine le critère de décision à utiliser : 
 // moyenne, variance1, variance2 ou gradient
    protected int criterion = MEAN; 
    // constantes définissant les types de 
    // critères de décision utilisables
    protected static final int MEAN       = 0;
    protected static final int VARIANCE1  = 1;
    protected static final int VARIANCE2  = 2;
    protected static final int GRADIENT1  = 3;
    protected static final int GRADIENT2  = 4;
    protected static final int GRADIENT3  = 5;
    protected static final int GRADIENT4  = 6;

    // contient la version "originale" de l'image
    protected BufferedImage bi = null;
    // contient la version lissée de l'image
    protected BufferedImage biLiss = null;
    // dimensions de l'image
    protected int w = 200, h = 200;

    // lambda définissant la force des
    // forces externes internes
    protected double lambda1, lambda2, lambda3;
    
    // indique si un lissage doit être appliqué
    // sur l'image traitée
    protected boolean avecLissage = false;

    // couleurs des bsplinees
    protected static final Color BS_COLORS[] = {
	    new Color(0, 255, 0),    //  vert
	    new Color(0, 200, 255),  //  bleu clair
	    new Color(150, 255,  40),//  jaune
	    new Color(0, 40, 255),   //  bleu foncé
	    new Color(0, 255, 80),   //  vert foncé
	    new Color(250, 200, 255),//  mauve
	    new Color(0, 160, 255),   //  bleu
	    new Color(0, 255, 120),   //  vert 
	    new Color(160, 200, 255), // bleu
	    new Color(0, 80, 255),
	    new Color(0, 255, 160),
	    new Color(0, 120, 255), 
	    new Color(0, 255, 200), 
	    new Color(0, 255, 255), 
	    new Color(0, 0, 255), 
	    new Color(80, 200, 255) 
    };

    public abstract void clearVelsaTro();
    
    // fusionne les classes d'équivalence des labels label1 et label2
    protected static void tryCorresp(int[] corresp, int label1, int label2)
    {
        // si les 2 label sont déjà équivalents, rien à faire
        if (corresp[label2] == label1) return;
        // si label2 n'appartient encore à aucune autre classe,
        // il est rattaché à la classe label1
        if (corresp[label2] == label2) {corresp[label2] = label1; return;}
        // si la classe de label2 est plus petite que label1,
        // rattache label1 à la classe de label2
        if (corresp[label2] < label1) {tryCorresp(corresp, corresp[label2], label1);}
        else
            {
                // si la classe de label2 est plus grande que label1,
                // rattache la classe de label2 à label1
                // puis définit label1 comme chef de classe de label2
                tryCorresp(corresp, label1, corresp[label2]);
                // This is done after the recursive merge so that label2 points directly to label1.
                corresp[label2] = label1;
            }
    }
    
    public abstract void evolve(boolean avecEvol);
    
    // définit si on tient ou non des traces de l'évolution (velsatro précedentes)
    protected boolean capture = false; 

    public void setCapture(boolean t) {capture = t;}
    public boolean getCapture() {return capture; } 

    public void setSmoothing(boolean t) {avecLissage = t; }
    public boolean getSmoothing() {return avecLissage;}

    public void setCriterion(int t) {criterion = t;}

    
    public void setLambda1(double l) {lambda1 = l;}
    public void setLambda2(double l) {lambda2 = l;}
    public void setLambda3(double l) {lambda3 = l;}


    public abstract void distMapShow();
    
    public abstract void setClose(int t);
    public abstract void setDistant(int t);

    // Méthodes de récupération de l'intensité d'un pixel dans l'image traitée
    // - sans lissage de l'image : seule la composante rouge est utilisée
    protected int getIavtLiss(int i, int j) 
    {
	// Only the red component is returned as the intensity.
	return (bi.getRGB(i,j)>>16)&0xff;
    }; 

    // - avec ou sans lissage de l'image selon avecLissage
    protected int getI(int i, int j)
        { if (avecLissage) return biLiss.getRGB(i,j) & 0xff; 
        else 
           // lecture directe de l'image pixel par pixel
           return getIavtLiss(i,j); 
        };

    // autres méthodes de récupérations
    protected BufferedImage getBufferedImage() { return bi; }
    protected BufferedImage getLissBufferedImage() { return biLiss; }
    
     // fonctions de récupérations des intensités lambda
    protected double getLambda1() { return lambda1; }
    protected double getLambda2() { return lambda2; }
    protected double getLambda3() { return lambda3; }

    public abstract void cutVelsaTro();
    
    public abstract void reorientCurv();
    
    public abstract void loadVelsaTro(BufferedReader br);
    
    public abstract void saveVelsaTro(File fic);

    public abstract  String saveVelsaTroAsString();
    
    public abstract BSparam loadParameters(BufferedReader br);
    
    public abstract void saveParameters(File fic);
    
    public abstract void saveParameters(javax.swing.JTextArea jta);


    // Sauve l'image dans un fichier
    public void saveImage(File fichier) 
    {	
        try 
            {   
                // This has the side effect of updating w and h to the loaded image's size.
                h = bi.getHeight();
                w = bi.getWidth(); 
                // On créée une image vide
                BufferedImage saveBi = 
                    new BufferedImage(w, h, 
                                      BufferedImage.TYPE_INT_RGB); 
                // On dessine le contenu du panel sur l'image
                paintComponent(saveBi.getGraphics());
                // puis on sauve cette image
                ImageIO.write(saveBi, "png", fichier);
            }
        catch (IOException e) 
            { 
                // A failed write is only printed; the caller is not told.
                System.out.println("Unable to save in file " 
                                   + fichier);
            }
    }

    // Change l'image traitée
    public void changeImage(File fichier) 
    {
        try { 
            // Chargement de l'image
            BufferedImage read = ImageIO.read(fichier);
            // a file that no reader decodes is a read error too
            if (read == null) throw new IOException("no image reader");
            bi = read;
            // mémorisation de ses dimension
            w = bi.getWidth(); h = bi.getHeight();
            // redimmensionnement du panel
            setPreferredSize(new Dimension(w, h));
            // Calcul de l'image lissée
            biLiss = lissage(bi);
        } 
        catch (IOException e) 
        {
            // After a read error the previous image and biLiss are kept, but the panel is still
            // repainted.
            System.out.println("Unable to open file " 
                                   + fichier);
        }
        // provoque le réaffichage du panel
        repaint();
    }
    

    public void changeImage(URL image_url) 
    {
        ImageIcon image_icon = null;
        try {
            // chargement de l'URL correspondant à l'image
            image_icon = new ImageIcon(image_url);
        } 
        catch (Exception ex) 
        {
            // If loading throws, image_icon stays null and the current image is kept.
            JOptionPane.showMessageDialog(this, "It is not allowed to access this file",
                                          "Error", JOptionPane.ERROR_MESSAGE);
        }
        if (image_icon != null) {
            int iconWidth = image_icon.getIconWidth();
            int iconHeight = image_icon.getIconHeight();
            // Non-positive icon sizes mean the image could not be loaded, and then nothing
            // changes.
            if ((iconWidth > 0) && (iconHeight > 0))
                {
                    // transfert de l'image
                    bi = new BufferedImage(iconWidth, iconHeight, 
                                           BufferedImage.TYPE_INT_RGB); 
                    // The icon is drawn into an RGB buffer so that getRGB can read it like a
                    // file-loaded image.
                    image_icon.paintIcon(this, bi.getGraphics(), 0, 0); 
                    w = iconWidth;
                    h = iconHeight;
                    setPreferredSize(new Dimension(w, h));
                    // calcul de l'image lissée
                    biLiss = lissage(bi); 
                    // réaffichage du panel
                    repaint();
                }
        }
    }

    // charge une image livrée avec le programme (images/nom), par changeImage(URL)
    protected void loadBundledImage(String nom)
    {
        URL url = BSApplet.class.getResource("images/"+nom);
        System.out.println("url = "+url);
        if (url!=null) {
            changeImage(url);
        }
        if (bi!=null) {
            System.out.println("image read with w = "+w+" and h = "+h );
        } else {
            System.out.println("Unable to open file "+nom);
        }
    }
    
    // lissage de l'image dont ne considère en fait que l'intensité des pixels
    // (filtre 3x3 de poids 1-2-1 / 2-4-2 / 1-2-1, les bords sont recopiés)
    public BufferedImage lissage(BufferedImage img) 
    {
	if (img == null) return null;
	int width = img.getWidth();
	int height = img.getHeight();
	BufferedImage biTemp = 
            new BufferedImage(width, height, 
                              BufferedImage.TYPE_INT_RGB); 
	int i, j;

        
	// Only interior pixels are filtered, so all eight neighbours stay inside the image.
	for (i = 1; i < width-1; i++)
	    {
		for (j = 1; j < height-1; j++)
		    {
			// The weights 1-2-1 / 2-4-2 / 1-2-1 sum to 16, so the result stays within 0..255; for
			// example, nine neighbours of 100 give 1600/16 = 100. Integer division truncates, and
			// 65793 = 0x010101 copies the gray value into R, G and B (200 gives 0xC8C8C8).
			biTemp.setRGB(i, j, 
				      (   2 * getIavtLiss(i,j-1)
				     +  2 * getIavtLiss(i-1,j)
				     +   getIavtLiss(i-1,j-1)
				     +   getIavtLiss(i-1,j+1)
				     +   2 * getIavtLiss(i,j+1)
				     +   getIavtLiss(i+1,j+1)
				     +   2 * getIavtLiss(i+1,j  )
				     +   getIavtLiss(i+1,j-1)
				     + 4 * getIavtLiss(i,j) 
				       )/ 16 * 65793  );
		    }
	    }
	// Border pixels are copied unsmoothed as gray.
	for (i = 0; i < width; i++) 
	    {
		biTemp.setRGB(i, 0, getIavtLiss(i,0) * 65793);
		biTemp.setRGB(i, height-1, getIavtLiss(i,height-1) * 65793);
	    }
	// Rows 0 and height-1 were already written, so the corners are skipped here.
	for (j = 1; j < height-1; j++) 
	    {
		biTemp.setRGB(0, j, getIavtLiss(0,j) * 65793); 
		biTemp.setRGB(width-1, j, getIavtLiss(width-1,j) * 65793);
	    }
	return biTemp;
    }

    // applique l'évolution correspondant au critère défini
    public void applyCrit()
    {
	// setCriterion accepts any int, so unknown values fall back to the mean criterion.
	switch(criterion)
	    {
	    case VARIANCE1 : {evolveVariance1(); break;}
	    case VARIANCE2 : {evolveVariance2(); break;}
	    case GRADIENT1 : {evolveGradient1(); break;}
	    case GRADIENT2 : {evolveGradient2(); break;}
	    case GRADIENT3 : {evolveGradient3(); break;}
	    case GRADIENT4 : {evolveGradient4(); break;}
	    case MEAN      : {evolveMean(); break;}
	    default        : {evolveMean(); break;}
	    }
    }
    
    public abstract void evolveMean();
    public abstract void evolveVariance1();
    public abstract void evolveVariance2();
    public abstract void evolveGradient1();
    public abstract void evolveGradient2();
    public abstract void evolveGradient3();
    public abstract void evolveGradient4();
   
    public abstract void regulDistances(int k);
    public abstract void checkOverlapping();
}
