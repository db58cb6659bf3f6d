package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import xjava.display.xPlot;

/**
 * Static helpers that plot cluster means with deviation bars and print point lists.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
	/**
	 * All printing goes here, so reassigning it redirects the output.
	 */
	public static PrintStream ps = System.out;

// Draw cluster image; 1=no plot; 2=plain graph; 3=+devs; 4=smoothed graph; 5=+devs; 6=sep. panel/c; 7=+devs; 9=+devs
	public static void plots(int sh, String title, String ttit, String[] caps, int W, int H,int nx,int kn,int[] cols, float[][] mn, float[][] var, String[] tits, boolean doex)
	{
		int i,j; double xx1[][],xx2[][];
		if (sh>1) {
			// Clamp so mn, var and cols are never read past the clusters present.
			if (mn.length<kn) kn=mn.length;
			xPlot Ip=new xPlot("cluster image "+ttit,title,W,H);
			// kn=5 gives 0.9.
			Ip.frame.fakty=1-0.025*(kn-1);	Ip.caps=tits;
			if(sh>5) Ip.frame.setNumXY(1,kn);
			Ip.unitX="image"; if(tits==null) Ip.unitX+=" No.";
			Ip.unitY="Value";
			Color ccc[]=new Color[cols.length]; for (i=0;i<cols.length;i++) ccc[i]=new Color(cols[i]);	Ip.cols=ccc;
			Object[] gf=graphFunct(nx,kn,mn, sh>=4); double xx[]=(double[])gf[0]; double[][] mx=(double[][])gf[1];
			if (caps==null) {
				caps=new String[kn]; for (i=0;i<kn;i++) caps[i]="c"+i;
			}
			Ip.labels=caps; 
			Ip.labPos=2; Ip.doGrid=true; double[] grma=null;
			if(sh>5) {
				grma=new double[kn];
				for (i=0;i<kn;i++){
					double xx3[]=new double[mx.length];
					for(j=0;j<mx.length;j++) xx3[j]=mx[j][i];
					Color cc1[]=new Color[1]; cc1[0]=new Color(cols[i]); Ip.cols=cc1;
					String cp[]=new String[1]; cp[0]=caps[i]; Ip.labels=cp;
					Ip.frame.setPosXY(0,i);
					// Plots a panel only if some value is not NaN.
					boolean ex=false; for (j=0;j<mx.length;j++) if (!(new Double(xx3[j])).isNaN()) ex=true;
					if (ex) Ip.plotVals(xx,xx3);
					// Keeps each panel's y-maximum, because the deviation bars drawn later size
					// their end ticks by it.
					grma[i]=Ip.maxvalY;
				}
			} else Ip.plotVals(xx,mx);
			if (sh==3 || sh==5 || sh==7 || sh==9)
				for (i=0;i<kn;i++) { double adj=(i-kn/2)*0.01;
					if (sh>5) {
						Ip.frame.setPosXY(0,i); Ip.maxvalY=grma[i];
					}
					for (j=0;j<nx;j++) {
						if (sh>5) adj=0;
						xx1=new double[2][3]; xx1[0][0]=j+adj;xx1[0][1]=j+adj; xx1[1][1]=mn[i][j];	// var line
						xx1[0][2]=j+adj; xx1[1][0]=mn[i][j]-var[i][j]; xx1[1][2]=mn[i][j]+var[i][j];
						Ip.frame.setThick(2); Ip.frame.setColor(ccc[i]); Ip.plotFunct(xx1[0],xx1[1]);
						xx2=new double[3][2];	// var stop i
						// End ticks span maxvalX/50 and point inward by maxvalY/50.
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mn[i][j]-var[i][j]; xx2[2][1]=xx2[2][1]+Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mn[i][j]+var[i][j]; xx2[2][1]=xx2[2][1]-Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
					}
				}
			if(sh>5) {
				if (title==null) {
					// Without a title, separate panels are stretched and shifted to fill the
					// space.
					Ip.frame.stretch(0,5,0,0);
					Ip.frame.shift(-30,5);
				}
			}
			Ip.frame.exitOnClose=doex;
			Ip.frame.plotNow();
		}
	}
	public static void plots(int sh, String title, String ttit, String[] caps, int W, int H,int nx,int kn,int[] cols, Object bsq, float[][] mn, float[][] var, String[] tits, boolean doex)
	{
		int i,j; double xx1[][],xx2[][]; long[] sq=null;
		// bsq may be int[] or long[] per-cluster counts; other types leave sq null.
		if (bsq instanceof int[]) { int ii[]=(int[])bsq; sq=new long[ii.length]; for (i=0;i<sq.length;i++) sq[i]=(long)ii[i];}
		else if (bsq instanceof long[]) sq=(long[])bsq;
		if (sh>1) {
			if (mn.length<kn) kn=mn.length;
			xPlot Ip=new xPlot("cluster image "+ttit,title,W,H);
			Ip.frame.fakty=1-0.025*(kn-1);	Ip.caps=tits;
			if(sh>5) Ip.frame.setNumXY(1,kn);
			Ip.unitX="image"; if(tits==null) Ip.unitX+=" No.";
			Ip.unitY="Value";
			Color ccc[]=new Color[cols.length]; for (i=0;i<cols.length;i++) ccc[i]=new Color(cols[i]);	Ip.cols=ccc;
			Object[] gf=graphFunct(nx,kn,mn, sh>=4); double xx[]=(double[])gf[0]; double[][] mx=(double[][])gf[1];
			if (caps==null) {
				caps=new String[kn]; for (i=0;i<kn;i++) caps[i]="c"+i;
			}
			Ip.labels=caps; 
			Ip.labPos=2; Ip.doGrid=true; double[] grma=null;
			if(sh>5) {
				grma=new double[kn];
				for (i=0;i<kn;i++){
					double xx3[]=new double[mx.length];
					// xx3 is filled only when sq is given and sq[i]>0; otherwise it stays all
					// zeros.
					if(sq!=null && sq[i]>0)	for(j=0;j<mx.length;j++) xx3[j]=mx[j][i];
					Color cc1[]=new Color[1]; cc1[0]=new Color(cols[i]); Ip.cols=cc1;
					String cp[]=new String[1]; cp[0]=caps[i]; Ip.labels=cp;
					Ip.frame.setPosXY(0,i);
					boolean ex=false; for (j=0;j<mx.length;j++) if (!(new Double(xx3[j])).isNaN()) ex=true;
					if (ex) Ip.plotVals(xx,xx3);
					grma[i]=Ip.maxvalY;
				}
			} else Ip.plotVals(xx,mx);
			if (sh==3 || sh==5 || sh==7 || sh==9)
				for (i=0;i<kn;i++) { double adj=(i-kn/2)*0.01;
					if (sh>5) {
						Ip.frame.setPosXY(0,i); Ip.maxvalY=grma[i];
					}
					for (j=0;j<nx;j++) {
						if (sh>5) adj=0;
						float mnn=mn[i][j],vari=var[i][j];
						// An empty cluster gets a zero-width bar at half the y-range.
						if (sq!=null && sq[i]==0) { mnn=(float)(Ip.maxvalY-Ip.minvalY)/2f; vari=0;}
						xx1=new double[2][3]; xx1[0][0]=j+adj;xx1[0][1]=j+adj; xx1[1][1]=mnn;	// var line
						xx1[0][2]=j+adj; xx1[1][0]=mnn-vari; xx1[1][2]=mnn+vari;
						Ip.frame.setThick(2); Ip.frame.setColor(ccc[i]); Ip.plotFunct(xx1[0],xx1[1]);
						xx2=new double[3][2];	// var stop i
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mnn-vari; xx2[2][1]=xx2[2][1]+Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mnn+vari; xx2[2][1]=xx2[2][1]-Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
					}
				}
			if(sh>5) {
				if (title==null) {
					Ip.frame.stretch(0,5,0,0);
					Ip.frame.shift(-30,5);
				}
			}
			Ip.frame.exitOnClose=doex;
			Ip.frame.plotNow();
		}
	}
	
	private static Object[] graphFunct(int nx,int kn,float[][] mn,boolean sm) {
		Object[] xx=null; double[][] mx=null; int j; double[] xx2;
		if (!sm) {
			xx2=new double[nx]; mx=new double[nx][kn];
			for (int i=0;i<nx;i++) { xx2[i]=i;
				// Transposes from mn[cluster][image] to mx[image][cluster], the layout plotVals
				// takes.
				for (j=0;j<kn;j++) mx[i][j]=mn[j][i];
			}
		} else {
			// Gaussian-smoothed curve sampled nn times per image
			int nn=100; double dd=0.1;
			xx2=new double[nn*nx]; mx=new double[nn*nx][kn];
			for (j=0;j<kn;j++) 
				for (int i=0;i<nn*nx;i++) { xx2[i]=i/(double)nn;
				mx[i][j]=0;
					for (int ii=0;ii<nx;ii++)
						mx[i][j]+=mn[j][ii]*Math.exp(-Math.pow(xx2[i]-ii,2)/(2*dd*dd));
				}
		}
		xx=new Object[2]; xx[0]=xx2; xx[1]=mx; 
		return xx;
	}

	public static void printPointsList(float[][] pArr, int[][] ptList, String prnt)
	{
		// ptList holds, per cluster, indexes into pArr; null lists and negative indexes are
		// skipped.
		if (ptList!=null) {
			for (int jj=0;jj<ptList.length;jj++) {
				int[] cList=ptList[jj];
				if (cList!=null) {
					if (prnt!=null) ps.println(prnt+" "+jj+":");
					for (int i=0;i<cList.length;i++) {
						int cl=cList[i]; 
						if (cl >=0) {
							for (int j=0;j<pArr[cl].length-1;j++)
								ps.print(pArr[cl][j]+", ");
							ps.println(pArr[cl][pArr[cl].length-1]);
						}
					}
				}
			}
		} else {
			for (int tt=0;tt<pArr.length;tt++) {
				float[] vals=pArr[tt];
				if(vals!=null) {
					// Each printed row needs at least one value.
					for (int j=0;j<vals.length-1;j++)
						ps.print(vals[j]+", ");
					ps.println(vals[vals.length-1]);
				}
			}
		}
	}
}
