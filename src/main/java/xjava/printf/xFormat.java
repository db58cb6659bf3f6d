/*
 * Formats values into text in the manner of C printf. sprintf splits a format string into literal
 * text pieces and %-specs held in two xStrQueue chains, then renders each spec with the matching
 * node of an xParam chain and joins pieces and values in order. Each spec is rendered by
 * stringFormat, longFormat or doubleFormat. Each of these parses the width and precision from the
 * spec text itself and returns a marked error text when those numbers fail to parse. A separate
 * group, findRange and tightestFormat, scans 1-D or 2-D numeric arrays for integer digits, decimal
 * places and sign, and builds a %Nd or %N.Mf spec wide enough for every element. The printf
 * variants print the sprintf result to System.out, and main runs sample conversions.
 */
package xjava.printf;

import java.io.PrintStream;

import xjava.math.xMath;

/**
 * <p>Java Printf and C printf <i>look-a-like</i>s<br><br>
 * 
 * <pre>
 * <b>example of <tt><font color="#0000FF">sprintf(String, xParam)</font></tt> : s/printf( <font color="#0000FF">FORMAT STRING</font>, <font color="#0000FF">VARIABLES</font> );</b>
 * <font color="#0000FF">format</font> = "a %f, %d and %s, %c";
 * <font color="#0000FF">variables</font> = (new <font color="#FF0000">xParam</font>()).put(1.1f).put(77).put("string").put('z');
 * </pre>
 * Some sample codes are available in main method.
 * </p>
 */
public class xFormat
{
	private final static boolean DEBUG = false;
	
	public static PrintStream ps = System.out;
	
	/**
	 * put string to console. Use {@link #printf(String,xParam)} for '%' conversions.
	 */
	public static void printf(String src)
	{
		// "%%" pairs in src still collapse to a single '%', because sprintf(String) sends src
		// through the full parser.
		System.out.print( sprintf(src) );
	}
	/**
	 * put string to console
	 */
	public static void printf(String src, xParam ps)
	{
		// The xParam argument named ps hides the static PrintStream field of the same name; output
		// goes to System.out here as in the one-argument form.
		System.out.print( sprintf(src, ps) );
		
	}
	
	/**
	 * converting a string without variables. Use {@link #sprintf(String,xParam)} for '%' conversions.
	 */
	public static String sprintf(String src)
	{
		// A fresh xParam is passed so that the format goes through the same two-stage parser as a
		// call with parameters.
		return sprintf(src, new xParam());
		
	}
	/**
	 * converting variables to string by the format.
	 * Supported conversions are %c, %s, %d, %f and %e.
	 */	
	public static String sprintf(String fmt, xParam v)
	{
		String tmp;
		
		////////////////////////////////////////////////
		// stage1. traverse the format and parameters
		////////////////////////////////////////////////
		xStrQueue strQueue = new xStrQueue(); // where textual characters goes (excluding formats starts with %)
		xStrQueue fmtQueue = new xStrQueue(); // where format characters goes (including all type of %?)
		String src = fmt;
		int 	idx = 0;
		int		idx1 = 0;
		// sp and fp are moved on to whatever put returns, while strQueue and fmtQueue stay on the
		// first nodes, which stage 2 reads from through next.
		xStrQueue sp = strQueue;
		xStrQueue fp = fmtQueue;
		// Each pass consumes the text up to one unescaped '%' plus the spec after it, then
		// re-bases src on the remainder, which is why idx goes back to 0. Example: "a %5d b" puts
		// "a " into the text queue and "%5d" into the spec queue, and leaves " b" as src.
		while ( (idx1 = src.indexOf('%', idx)) >= 0 )
		{
			// skip an escaped "%%" and search again
			if (idx1 == src.indexOf("%%", idx1)) {idx = src.indexOf("%%", idx1)+2; continue;}
			
			// the text before % is substring 0 to idx1, with "%%" turned into "%"
			tmp = src.substring(0,idx1);
			int pos = 0;
			// Collapses each "%%" to "%": pos is one past the start of the found pair, the '%' at
			// pos-1 is dropped, and the next search starts at pos, past the kept '%', so "%%%%"
			// becomes "%%".
			while ( (pos=tmp.indexOf("%%",pos)+1) > 0 )
			{
				tmp = tmp.substring(0,pos-1)+tmp.substring(pos);
			}
			sp = sp.put( tmp );
			
			// clip off the text before % from the src fmt
			src = src.substring(idx1);

			// seperate the format starting with '%' and put it into the queue.
			String lsrc = src.toLowerCase();
			// The test looks at all the remaining text, so a conversion letter in later literal
			// text also passes it; with none at all the call prints a message and returns an empty
			// string.
			if ( lsrc.indexOf('c') >= 0 || lsrc.indexOf('s') >= 0 || lsrc.indexOf('d') >= 0 || lsrc.indexOf('f')  >= 0 || lsrc.indexOf('e') >= 0 )
			{
				// the format runs up to the first conversion character
				int i = 0;
				// The spec runs from '%' through the first conversion letter, so any width,
				// precision or flag characters between them stay in it. Because lsrc is
				// lower-cased, "%3F" is stored as "%3f", while src is cut at the same index and
				// keeps the original case of the text that follows.
				for ( ; i < lsrc.length() && lsrc.charAt(i) != 'c' && lsrc.charAt(i) != 's' && lsrc.charAt(i) != 'd'
						&& lsrc.charAt(i) != 'f' && lsrc.charAt(i) != 'e'; i++ ) {}
				
				String ck;
				if (i < lsrc.length())
				{
					ck = lsrc.substring(0,i+1);
					src = src.substring(i+1);
				}
				else
				{
					ck = "";
				}
				fp = fp.put( ck );
			}
			else
			{
				System.out.println("wrong format --> "+lsrc);
				return "";
			}
			idx = 0;
		}
		
		String targ=src;
		// After the loop idx1 is -1, which indexOf treats as 0, so the same "%%" collapse runs
		// over the trailing text from its start.
		while ( (idx1=targ.indexOf("%%",idx1)+1) > 0 )
		{
			targ = targ.substring(0,idx1-1)+targ.substring(idx1);
		}
		
		// The trailing text becomes a final piece, so the text queue holds one more piece than the
		// spec queue and stage 2 prints it after the last value.
		sp.put(targ);

		
		////////////////////////////////////////////////
		// stage2. format params to String and concat
		////////////////////////////////////////////////
		String	ret = "";
		sp = strQueue.next;
		
		xStrQueue ft = fmtQueue.next;
	
		// vv starts two nodes past v, and each following spec takes the next node in the chain.
		xParam vv = v.next.next;
		
		String ds = "";
		// Runs while the current spec node's key is not 0; each pass emits one text piece followed
		// by one rendered value, which keeps the text, spec and parameter chains in step.
		while(ft.key!=0)
		{
			// The conversion is chosen by the spec's last character, which stage 1 ensured is one
			// of c, s, d, f or e in lower case.
			switch( ft.str.charAt(ft.str.length()-1) )
			{
			case 'd':
				ds = longFormat(ft.str, vv.lng);
				// A '0' right after '%' turns the space padding into zeros, so "%05d" with 1234
				// gives " 1234" and then "01234". longFormat never cuts digits, so "%03d" with
				// 1234 stays "1234".
				if ( ft.str.substring(1,2).equals("0") )
				{
					ds = ds.replace(' ', '0');
				}
				break;
			case 'f':
				ds = doubleFormat(ft.str, vv.dbl);
				break;
			case 'e':
				ds = doubleFormat(ft.str, vv.dbl);
				break;
			case 's':
				ds = stringFormat(ft.str, vv.str);
				break;
			case 'c':
				// Only the first character of the parameter's string is used, and any width
				// written in a %c spec is ignored.
				ds = stringFormat("%s",vv.str.substring(0,1));
				break;
			default:
				System.out.println("wrong format "+ft.str.charAt(ft.str.length()-1));
				return "";
			}
			
			// A parameter whose str is null is printed as a single space, whatever the conversion
			// produced.
			if ( vv.str==null ) { ds=" "; }
			ret += sp.str + ds;
			sp = sp.next;
			ft = ft.next;
			vv = vv.next;
		}
		ret += sp.str;
		
		vv.next = vv;
		
		
		return ret;
	}
	
	/**
	 * returns {number of integer digits, number of decimal digits, 1 if a value is negative else 0}
	 */
	public static int[] findRange( byte[] variable )
	{
		// x and y start at opposite ends of the type's range, so the first element replaces both.
		// An empty array leaves them as they are and yields {0, 0, 0}.
		byte x = 127, y = -127;
		
		for(int i=0; i<variable.length; i++)
		{
			x = (variable[i]<x)?variable[i]:x;
			y = (variable[i]>y)?variable[i]:y;
		}
		
		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			// Digits are counted as ceil(log10) of the largest magnitude on each side. For {-50,
			// 7}, -50 gives ceil(1.70)=2 and 7 gives ceil(0.85)=1, so the result is {2, 0, 1}.
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;
		
		
		// When the largest value is 0 or negative, log gives -Infinity or NaN; its int cast is not
		// above intMax, so only the negative side sets the count.
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;
		
		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( short[] variable )
	{
		// Same scan as the byte version over the short range; decimal digits are always 0 for
		// integer types.
		short x = 32767, y = -32767;
		
		for(int i=0; i<variable.length; i++)
		{
			x = (variable[i]<x)?variable[i]:x;
			y = (variable[i]>y)?variable[i]:y;
		}

		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;
		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;
		
		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( int[] variable )
	{
		// Same scan as the byte version over the int range.
		int x = Integer.MAX_VALUE, y = Integer.MIN_VALUE;
		
		for(int i=0; i<variable.length; i++)
		{
			x = (variable[i]<x)?variable[i]:x;
			y = (variable[i]>y)?variable[i]:y;
		}

		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}

		
		int decimalMax = 0;		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;
	
		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( float[] variable )
	{
		float x = Float.MAX_VALUE, y = -Float.MAX_VALUE;
		
		for(int i=0; i<variable.length; i++)
		{
			x = (variable[i]<x)?variable[i]:x;
			y = (variable[i]>y)?variable[i]:y;
		}

		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = intDigits(-x);
			signMax = 1;
		}

		
		int decimalMax = 0;
		
		
		intMax = Math.max(intDigits(y), intMax);
		
		for(int i=0; i<variable.length; i++)
		{
			float vi = variable[i];
			// The tolerance starts at 1e-7 scaled by the integer digit count, close to float
			// resolution, and grows tenfold with each shift of the point. Example {-3.25, 12.5}:
			// intMax is 2 and the tolerance 1e-5; 12.5 needs one shift (125) and -3.25 needs two
			// (-325), so the result is {2, 2, 1}.
			float delta = 0.0000001f*(float)Math.pow(10,(double)intMax);
			int ss = 0;
			while( Math.abs( vi-Math.round(vi) ) > delta )
			{
				vi = vi*10;
				delta = delta*10;
				ss++;
			}
			decimalMax = (ss>decimalMax)?ss:decimalMax;
	
		}		

		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( double[] variable )
	{
		double x = Double.MAX_VALUE, y = -Double.MAX_VALUE;
		
		for(int i=0; i<variable.length; i++)
		{
			x = (variable[i]<x)?variable[i]:x;
			y = (variable[i]>y)?variable[i]:y;
		}

		int intMax = 0;
		int signMax = 0;
		if (x<0.0)
		{
			intMax = intDigits(-x);
			signMax = 1;
		}

		
		int decimalMax = 0;
		
		
		intMax = Math.max(intDigits(y), intMax);
		
		for(int i=0; i<variable.length; i++)
		{
			double vi = variable[i];
			// Same decimal count as the float version, with a 1e-16 base tolerance sized for
			// double, and the rounded value taken as a long before subtracting.
			double delta = 0.0000000000000001*Math.pow(10.0,(double)intMax);
			int ss = 0;
			while( Math.abs( vi-(long)Math.round(vi) ) > delta )
			{
				vi = vi*10;
				delta = delta*10.0;
				ss++;
			}
			decimalMax = (ss>decimalMax)?ss:decimalMax;
	
		}		

		return new int[]{intMax, decimalMax, signMax};
	}

	/**
	 * number of digits of the integer part of v, at least 1
	 */
	private static int intDigits( double v )
	{
		// Values below 1, 0 included, count as one digit, which also keeps log10 away from zero
		// and negative input.
		return (v<1.0)? 1: (int)Math.floor(Math.log10(v))+1;
	}

	public static int[] findRange( byte[][] variable )
	{
		// Same as the 1-D version but over every row; rows may differ in length.
		byte x = 127, y = -127;
		
		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				x = (variable[a][i]<x)?variable[a][i]:x;
				y = (variable[a][i]>y)?variable[a][i]:y;
			}
		}
		
		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;
		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;
		
		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( short[][] variable )
	{
		short x = 32767, y = -32767;
		
		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				x = (variable[a][i]<x)?variable[a][i]:x;
				y = (variable[a][i]>y)?variable[a][i]:y;
			}
		}
		
		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;
		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;

		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( int[][] variable )
	{
		int x = Integer.MAX_VALUE, y = Integer.MIN_VALUE;
		
		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				x = (variable[a][i]<x)?variable[a][i]:x;
				y = (variable[a][i]>y)?variable[a][i]:y;
			}
		}
		
		int intMax = 0;
		int signMax = 0;
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;

		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( float[][] variable )
	{
		float x = Float.MAX_VALUE, y = -Float.MAX_VALUE;
		
		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				x = (variable[a][i]<x)?variable[a][i]:x;
				y = (variable[a][i]>y)?variable[a][i]:y;
			}
		}
		
		int intMax = 0;
		int signMax = 0;
		// Unlike the 1-D float version, integer digits here come from ceil(log10) rather than
		// intDigits, so 12.5 counts 2 digits and 0.5 counts 0.
		if (x<0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;

		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				float vi = variable[a][i];
				float delta = 0.0000001f*(float)Math.pow(10,(double)intMax);
				int ss = 0;
				while( Math.abs( vi-Math.round(vi) ) > delta )
				{
					vi = vi*10;
					delta = delta*10;
					ss++;
				}
				decimalMax = (ss>decimalMax)?ss:decimalMax;
		
			}
		}		

		return new int[]{intMax,decimalMax,signMax};
	}
	public static int[] findRange( double[][] variable )
	{
		// Same as the 2-D float version, with the double tolerance used in the 1-D double version.
		double x = Double.MAX_VALUE, y = -Double.MAX_VALUE;
		
		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				x = (variable[a][i]<x)?variable[a][i]:x;
				y = (variable[a][i]>y)?variable[a][i]:y;
			}
		}
		
		int intMax = 0;
		int signMax = 0;
		if (x<0.0)
		{
			intMax = (int)Math.ceil(Math.log((double)-x)/Math.log(10));
			signMax = 1;
		}
		
		int decimalMax = 0;		
		
		intMax = ((int)Math.ceil(Math.log((double)y)/Math.log(10)) > intMax )?(int)Math.ceil(Math.log((double)y)/Math.log(10)):intMax;

		for(int a=0; a<variable.length; a++)
		{
			for(int i=0; i<variable[a].length; i++)
			{
				double vi = variable[a][i];
				double delta = 0.0000000000000001*Math.pow(10,(double)intMax);
				int ss = 0;
				while( Math.abs( vi-(long)Math.round((double)vi) ) > delta )
				{
					vi = vi*10.0;
					delta = delta*10.0;
					ss++;
				}
				decimalMax = (ss>decimalMax)?ss:decimalMax;
		
			}
		}		

		return new int[]{intMax,decimalMax,signMax};
	}

	public static String tightestFormat( Object tgt )
	{
		// A width of -1 leaves the decimal count to findRange.
		return tightestFormat( tgt, -1 );
	}
	
	public static String tightestFormat( Object tgt, int width )
	{
		String ret = null;
		
		int[] range = null;
		int precision = width;

		// For floating arrays the spec is "%W.Df", where W is the integer digits plus one for the
		// point, plus one more when there is a sign, plus D decimals. Range {2, 2, 1} gives
		// "%6.2f", room for "-12.50". Null and any other type fall through to
		// IllegalArgumentException.
		if( tgt instanceof double[] )
		{
			range = findRange( (double[]) tgt );
			if (width>0)
			{
				// With a positive width, the decimals take whatever the sign, integer digits and
				// point leave: width 8 with {2, 2, 1} gives 8-4=4 decimals and "%8.4f".
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+(((range[2]>0)?range[0]+2:range[0]+1)+range[1])+"."+range[1]+"f";
		}
		else if( tgt instanceof float[] )
		{
			range = findRange( (float[]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+(((range[2]>0)?range[0]+2:range[0]+1)+range[1])+"."+range[1]+"f";
		}
		else if( tgt instanceof int[] )
		{
			range = findRange( (int[]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			// Integer specs hold the digit count plus one when there is a sign, so {2, 0, 1} gives
			// "%3d"; the width argument does not enter this spec.
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else if( tgt instanceof short[] )
		{
			range = findRange( (short[]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else if( tgt instanceof byte[] )
		{
			range = findRange( (byte[]) tgt );		
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else if( tgt instanceof double[][] )
		{
			range = findRange( (double[][]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+(((range[2]>0)?range[0]+2:range[0]+1)+range[1])+"."+range[1]+"f";
		}
		else if( tgt instanceof float[][] )
		{
			range = findRange( (float[][]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+(((range[2]>0)?range[0]+2:range[0]+1)+range[1])+"."+range[1]+"f";
		}
		else if( tgt instanceof int[][] )
		{
			range = findRange( (int[][]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else if( tgt instanceof short[][] )
		{
			range = findRange( (short[][]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else if( tgt instanceof byte[][] )
		{
			range = findRange( (byte[][]) tgt );
			if (width>0)
			{
				range[1] = width - (( range[2]>0 )? range[0]+2: range[0]+1 );
				precision = (width>0)?width:0;
			}
			ret = "%"+((range[2]>0)?range[0]+1:range[0])+"d";
		}
		else
			throw new IllegalArgumentException("variable type "+tgt+" not supported");
		
		return ret;
	}		
	


	//////////////////////////////////////////////////
	// inner methods
	//////////////////////////////////////////////////

	private static String stringFormat( String s, String v )
	{
		// Parses the spec's width: surrounding spaces, a leading '%' and a trailing 's' are
		// stripped, an empty remainder returns v unchanged, and a non-number returns an error
		// text.
		int f = 0;
		try{
			s = s.trim();
			
			if (s.charAt(0)=='%') {s = s.substring(1);}
			if (s.toLowerCase().charAt(s.length()-1) == 's') {s = s.substring(0,s.length()-1);}
			if (s.length()==0) return v;
			f = Integer.parseInt(s);
		}catch(Exception e){return "!!! invalid string format '"+s+"' !!!";}
		
		String ret = v;
		int length = ret.length();
		// A width larger than v pads on the left, otherwise v is cut to the width: "%8s" gives "
		// 012" for "012" and "01234567" for "0123456789".
		if (f > length)
		{
			// if f is more than the length, pad the front with ' '.
			for( int i = 0; i < f-length; i++ )
			{
				ret = " " + ret;
			}	
		}
		else
		{
			// otherwise cut the string down to f characters.
			ret = ret.substring( 0, f);
		}
		
		return ret;
	}
	
	
	private static String longFormat( String s, long v )
	{
		int f = 0;
		
		try
		{
			s = s.trim();
		
			if (s.charAt(0)=='%') {s = s.substring(1);}
			if (s.toLowerCase().charAt(s.length()-1) == 'd') {s = s.substring(0, s.length()-1);}
			if (s.length()==0) return Long.toString(v);
			f = Integer.parseInt(s);
		
		}
		catch (Exception e)
		{
		    return "!!! invalid long format '"+s+"' !!!";
		}
		
		// Parsed like stringFormat, but a narrower width leaves the number whole, so "%2d" with
		// 5456 gives "5456" while "%8d" gives "    5456".
		String ret = Long.toString( v );
		int	length = ret.length();
		if( f > length )
		{
			for( int i=0; i < f-length; i++ )
			{
				ret = " " + ret;
			}
		}
		
		return ret;		    
	}
	
	
	private static String doubleFormat( String s, double v )
	{
		double t =0;
		int delta = 0;
		int d = -1;
		int f = -1;
		int form = 0;
		int digit = 0;
		// Parses "W.Pf" or "W.Pe": d is the width and f the precision, each -1 when absent, and
		// form is 0 for f and 1 for e. "%.3f" gives d=-1 and f=3, "%8f" gives d=8 and f=-1, and a
		// bare "%f" returns Double.toString(v).
		try{
			s = s.trim();
			if (s.charAt(0)=='%') {s = s.substring(1);}
			
			if( s.toLowerCase().charAt(s.length()-1) == 'f') {form = 0; s = s.substring(0, s.length()-1);}
			else if( s.toLowerCase().charAt(s.length()-1) == 'e') {form = 1; s = s.substring(0, s.length()-1);}
			
			if( s.indexOf('.') >= 0 )
			{
				d = (s.indexOf('.') > 0)? Integer.parseInt(s.substring( 0,s.indexOf('.'))):-1;
				f = Integer.parseInt(s.substring( s.indexOf('.')+1 ));
			}
			else
			{
				if( s.length() == 0 )
				{
					return Double.toString( v );
				}
				else
				{
					d = Integer.parseInt(s);
					f = -1;
				}
			}
		}
		catch(Exception e)
		{
		    return "!!! invalid double format '"+s+"' !!!";
		}
		
		int decimal = f;
		// Rounding in advance happens only for a precision above 0. Examples: "%.3f" of
		// 33.54566767 scales to 33545.66767, rints to 33546 and gives 33.546; "%16.3e" of
		// 12345678.9 uses decimal = 3-7 = -4 and becomes 1.235E7.
		if( f > 0 )
		{
			if( form == 0 )
			{
				
				decimal = f;
			}
			else
			{
				// For %e, the rounding keeps f decimals less the decimal exponent of v. This makes
				// the rounding happen at the digit that ends up f places after the mantissa's
				// point.
				decimal -= (int)Math.floor( Math.log(Math.abs(v)) / Math.log(10) );
			}
			// Rounding is half-even by Math.rint, done in advance on the scaled value. The
			// digit-cutting step below can round again. A negative decimal scales by the exact
			// power 10^-decimal, as 10^decimal is not exact.
			if( decimal < 0 )
				v = Math.rint( v/Math.pow(10,(double)-decimal) ) * Math.pow(10,(double)-decimal);
			else
				v = (double)( Math.rint( v*Math.pow(10,(double)decimal) ) / (double)(Math.pow(10,(double)decimal) ) );
		}		
		
		// The rest works on the text of Double.toString(v). Any E suffix is split off into delta,
		// the '-' is dropped, and the integer and fraction digits are joined, with exponent
		// marking where the point belongs. 33.546 gives "33546" with exponent 2; 6.6123456789E21
		// gives "66123456789" with 22; 1.23456789E-4 gives "123456789" with -3.
		String v_s = Double.toString( v );
		String exp = "";
		int gain = 0;
		// gain keeps the sign so it can be written back after the '-' is removed from the digits.
		if ( v >= 0 )
		{
			gain = 1;
		}
		else
		{
			gain = -1;
		}
		
		if ( v_s.toLowerCase().indexOf('e') >= 0 )
		{
		    exp = v_s.substring( v_s.toLowerCase().indexOf('e') + 1, v_s.length() );
		    v_s = v_s.substring( 0, v_s.toLowerCase().indexOf('e') );

		    delta = Integer.parseInt( exp );
		}
		
		String dec = "";
		if ( v_s.indexOf('.') >= 0 )
		{
		    dec = v_s.substring( v_s.toLowerCase().indexOf('.') + 1, v_s.length() );
		    v_s = v_s.substring( 0, v_s.toLowerCase().indexOf('.') );
		}
		else
		{
		    dec = "";
		}
		if ( v_s.indexOf('-') == 0 )
		{
		    v_s = v_s.substring(1);
		}
		
		int exponent = v_s.length() + delta;
		
		v_s = v_s + dec;
		java.lang.String ret = "";
     	
		
		if (form == 0)/****************************************************************************for f*************************************************************************/
		{
			// if value_string is NaN
			if (v_s.trim().equals("NaN"))
			{
			    	// The special values are right-aligned to width d: "NaN" takes 3 characters
			    	// and the infinities 9, as positive infinity gets a leading space in place of
			    	// '-'.
			    	for (int i=0; i<d-3; i++)
			    	{
			    	    ret = ret + " ";
			    	}
			    	ret = ret + "NaN";
			    
			}
			// if value_string is Infinity(-Infinity, +Infinity)
			else if (v_s.trim().equals("Infinity"))
			{
					// pad the front with ' '
					for (int i=0; i<d-9; i++)
					{
					    ret = ret + " ";
					}
					if (gain < 0)
					{
					    ret = ret + "-Infinity";               		
					}
					else
					{            		
					    ret = ret + " Infinity";
					}
			}	
			else
			{
				// Zeros are appended so that the digit string is long enough for a point at
				// exponent and for at least f decimals. Example "%.4f" with 33: digits "330" and
				// exponent 2, four zeros give "3300000", which becomes "33.00000".
				int exp_plus = (exponent > d)?exponent:d;
				int decimal_plus = (exp_plus > f)?exp_plus:f;
		   
			 
		   for (int i=0; i<decimal_plus; i++)
		   {
		       v_s = v_s + "0";
		   }
			    // Placing the decimal point by putting '.' to the first part.
			    if (exponent > 0)
			    {
				if (gain < 0)
				{
				    ret = "-" + v_s.substring( 0, exponent ) + "." + v_s.substring( exponent );
				}
				else
				{
				    ret = "" + v_s.substring( 0,exponent ) + "." + v_s.substring( exponent );
				}
			    }
			    else
			    {                   
				// For magnitudes below 1, the -exponent missing leading zeros are added:
				// 0.000123456789 has exponent -3 and becomes "0.000123456789" followed by the
				// padding zeros.
				for (int i=0; i < -exponent ; i++)
				{
				    v_s = "0" + v_s;
				}
				if (gain < 0)
				{
				    ret = "-0." + v_s;              			
				}
				else
				{
				    ret = "0." + v_s;              			
				}
			    }
			    
			    
			    // if format is like %d.d, cut the decimals and round by the first cut digit
			    if ( f >= 0)
			    {
				// Digits past f decimals are dropped from the end. The last one dropped, the first
				// digit after those kept, is left in digit and decides whether to round up: "%.3f"
				// trims "33.546000" to "33.546" with digit 0, so nothing is added.
				int decimal_plus_1 = f;

				digit = Integer.parseInt(ret.substring(ret.length()-1));
				while ( ret.length() - ret.indexOf('.') - 1 - decimal_plus_1 > 0 )
				{   
				    digit = Integer.parseInt(ret.substring(ret.length()-1));
				    ret = ret.substring(0,ret.length()-1);
				}
				
				if (digit >= 5)
				{            			            	
					// Rounding up adds one unit in the last kept place: the kept text is scaled to
					// a whole number by 10^scale, its magnitude raised by 1, multiplied by
					// xMath.sign(t) and scaled back. Converting with "" + t can add digits, so the
					// loop below trims to f decimals again.
					t = Double.parseDouble(ret);
					double scale = ret.substring(ret.indexOf('.')+1).length() ;
					
					t = t * Math.pow(10,scale);
					t = xMath.sign(t)*(Math.abs(t)+1)/(double)Math.pow(10,scale);           			
					ret = "" + t;
				}
				
				for ( ; ret.length() - ret.indexOf('.') - 1 - decimal_plus_1 > 0 ;)
				{           				
				    ret = ret.substring(0,ret.length()-1);
				}           			
			    }

			    // fit to the width d
			    if ( d > 0 )
			    {
				    // Width d removes trailing characters but stops at the '.', so the integer
				    // part is never cut and the result can exceed d: "%4f" with 1234533.54566767
				    // gives "1234533.". Shorter text is padded on the left.
				    while ( ret.length() > d && ret.charAt(ret.length()-1) != '.' )
				    {
			   ret = ret.substring(0,ret.length()-1);
				    }
				    while ( ret.length() < d )
				    {
			   ret = " " + ret;
				    }
				}
			}
	
		}
		
		if (form == 1)/****************************************************************************for e*************************************************************************/
		{
	   // if value_string is NaN
	   if (v_s.trim().equals("NaN"))
	       {
	    	for (int i=0; i<d-3; i++)
	    	    {
	    		ret = ret + " ";
	    	    }
	    	ret = ret + "NaN";
	    
	       }
	   // if value_string is Infinity(-Infinity, +Infinity)
					 
	   else if (v_s.trim().equals("Infinity"))
	       {
		   // pad the front with ' '
		   for (int i=0; i<d-9; i++)
		       {
			ret = ret + " ";
		       }
		   if (gain < 0)
		       {
		    ret = ret + "-Infinity";               		
		       }
		   else
		       {            		
		    ret = ret + " Infinity";
		       }
	       }
	   else
	       {
		    // The mantissa keeps one digit before the point, so the power of ten is exponent-1.
		    // When that is 0, exp is not rebuilt and keeps the text taken from Double.toString,
		    // which is empty when v was printed without E.
		    if (--exponent != 0)
		    	{
		    	    exp = "E" + Integer.toString(exponent);
		    	}
		    
		// case of minus	    		  
		    if (gain < 0)
		    	{
		    	    ret = "-" + v_s.substring( 0,1 ) + "." + v_s.substring( 1 );    	    	
		    	}
		    else
		    	{
		    	    ret = "" + v_s.substring( 0,1 ) + "." + v_s.substring( 1 );    	    	
		    	}
		    	
		    // d zeros are appended, then the mantissa is cut from the right until mantissa plus
		    // exp fit in d characters, so the width sets how many digits print. "%16.3e" of
		    // 12345678.9 gives "1.235000000000E7"; "%9.4e" of 1.23456789 rounds to 1.2346 and
		    // prints "1.2346000" with no suffix.
		    for (int i=0; i < d; i++)
			{
			    ret = ret + "0";                			
			}

		    // d is raised to at least exp plus three characters, so a mantissa such as "1.2"
		    // always remains in front of the suffix.
		    if (d < exp.length()+3)
			{
			    d = exp.length()+3;				
			}
	   
		    while (ret.length()+exp.length() > d)
			{
			    ret = ret.substring(0, ret.length()-1);
			}
	   
		    ret = ret + exp;
	   }	   
	
		}
	
		return ret;
	}	


	//////////////////////////////////////////////////////////////////
	// Test Codes & Debugging Codes
	//////////////////////////////////////////////////////////////////
	public static void main( String[] ss )
	{
		xParam tes = new xParam();
		String x = "ist";

		printf("was %c%c%c das? %f\n", tes.put('i').put('s').put('t').put(3.1415926535897932384626433832795f) );

		// Mixes escaped "%%" pairs with a capital "%3F", which stage 1 stores as "%3f", and with
		// "%1s", which keeps only the first character of its string.
		System.out.println(sprintf("!%8.2f%saa%s%1s%%%%ga%3Fga%%%d", tes.put(144.234     )
                                                          .put("Aa"   )
                                                          .put("|"    )
                                                          .put("Bb"   )
                                                          .put(3.1415926 )
                                                          .put(77      ) ) );

		// Direct calls to the private helpers show each conversion on its own, apart from the
		// format parser.
		System.out.println("|"+doubleFormat("%.3f", 33.54566767)+"|");
		System.out.println("|"+doubleFormat("%.4f", 33)+"|");
		System.out.println("|"+doubleFormat("%8.3f", 1234.54566)+"|");
		System.out.println("|"+doubleFormat("%8.3f", 33.54566767)+"|");
		System.out.println("|"+doubleFormat("%4f", 1234533.54566767)+"|");
		System.out.println("|"+doubleFormat("%8f", 1234567833.54566767)+"|");
		System.out.println("|"+doubleFormat("%f", 33.54566767)+"|");
		System.out.println("|"+longFormat("%d", 5456)+"|");
		System.out.println("|"+longFormat("%8d", 5456)+"|");
		System.out.println("|"+longFormat("%2d", 5456)+"|");
		System.out.println("|"+stringFormat("%8s", "0123456789")+"|");
		System.out.println("|"+stringFormat("%8s", "012")+"|");
		System.out.println("|"+stringFormat("%s", "012")+"|");		
		
		
		printf("|%7.3f, %4f, %4d|\n", tes.put(77.777).put(88.888f)
		                               .put(11) );
		printf("|%7.3f, %3f, %20.3f, %20.12f, %20f, %4d|\n", tes.put(5.55555555E18)
                                                     .put(6.6123456789E21)
                                                     .put(6.6123456789E21)
                                                     .put(6.6123456789E21)
                                                     .put(6.6123456789E21)
                                                     .put(77));
		printf("\n");	
		
		
		// Each value goes through a precision spec and a width-only spec, for positive, negative,
		// small and large magnitudes.
		double dd = 1.23456789;
		printf("|9.4f|12f|  |%9.4f|%12f|\n", (new xParam()).put(dd).put(dd));
		dd = -1.23456789;
		printf("|9.4f|12f|  |%9.4f|%12f|\n", (new xParam()).put(dd).put(dd));
		dd = 0.000123456789;
		printf("|9.4f|12f|  |%9.4f|%12f|\n", (new xParam()).put(dd).put(dd));
		dd = -0.000123456789;
		printf("|9.4f|12f|  |%9.4f|%12f|\n", (new xParam()).put(dd).put(dd));
		
		dd = 12345678.9;
		printf("|8.3f|12f|  |%7.3f|%12f|\n", (new xParam()).put(dd).put(dd));
		dd = -12345678.9;
		printf("|8.3f|12f|  |%7.3f|%12f|\n", (new xParam()).put(dd).put(dd));
		dd = 123456789;
		printf("|7.3f|10f|  |%5.3f|%10f|\n", (new xParam()).put(dd).put(dd));
		dd = -123456789;
		printf("|7.3f|10f|  |%5.3f|%10f|\n", (new xParam()).put(dd).put(dd));
		
		
	
		printf("\n");		
		
		
		// The same values as the %f block, rendered with %e.
		dd = 1.23456789;
		printf("|9.4e|12e|  |%9.4e|%12e|\n", (new xParam()).put(dd).put(dd));
		dd = -1.23456789;
		printf("|9.4e|12e|  |%9.4e|%12e|\n", (new xParam()).put(dd).put(dd));
		dd = 0.000123456789;
		printf("|9.4e|12e|  |%9.4e|%12e|\n", (new xParam()).put(dd).put(dd));
		dd = -0.000123456789;
		printf("|9.4e|12e|  |%9.4e|%12e|\n", (new xParam()).put(dd).put(dd));

		dd = 12345678.9;
		printf("|8.3e|12e|  |%16.3e|%12e|\n", (new xParam()).put(dd).put(dd));
		dd = -12345678.9;
		printf("|8.3e|12e|  |%16.3e|%12e|\n", (new xParam()).put(dd).put(dd));
		dd = 123456789;
		printf("|7.3e|10e|  |%5.3e|%10e|\n", (new xParam()).put(dd).put(dd));
		dd = -123456789;
		printf("|7.3e|10e|  |%5.3e|%10e|\n", (new xParam()).put(dd).put(dd));
		
		
		
		
		printf("|%8.1f|%8.4f|%8.4f|\n", (new xParam()).put(91.11111111).put(-.07111111).put(-.04111111));
		printf("|%8.1f|%8.4f|%8.4f|\n", (new xParam()).put(99.99999999).put(-.07999999).put(-.04999999));
		// Zero-padded integers: widths up to 4 leave 1234 whole, while "%012d" pads it to
		// "000000001234".
		System.out.println(sprintf("|%03d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%04d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%05d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%06d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%07d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%08d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%09d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%010d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%011d|", new xParam().put( 1234 )));
		System.out.println(sprintf("|%012d|", new xParam().put( 1234 )));
		
	}
	
}
