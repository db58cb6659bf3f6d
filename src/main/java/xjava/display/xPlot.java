package xjava.display;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Plot of curves, points and shapes in one or several panels. Without a file the plot is shown
 * in a window that is updated with every plot call; with a file it is written there as an image
 * (.eps, else an image format ImageIO knows from the extension, e.g. .png) by
 * {@link PlotFrame#plotNow()}.
 */
public class xPlot {

  public String unitX = "";        // name of the x axis
  public String unitY = "";        // name of the y axis
  public String[] labels = null;   // legend label per curve of the next plotVals, null: none
  public int labPos = 0;           // legend corner: 0 upper left, 1 lower left, 2 upper right, 3 lower right, < 0 none
  public boolean doGrid = false;   // draw grid lines at the ticks
  public boolean plotBullets = false; // draw the points of plotVals as bullets instead of lines
  public String[] caps = null;     // captions of the x positions 0, 1, 2, ... instead of numbers
  public Color[] cols = null;      // colour per curve of the next plotVals, null: default colours
  public double minvalX, maxvalX, minvalY, maxvalY; // value range of the current panel, set by the plot calls

  public PlotFrame frame;          // the frame of the plot: panels, pen and window

  private String title;
  private String file;

  /**
   * Default colours, taken in turn by curve index modulo 10 when cols is not set.
   */
  private static final Color[] COLORS = { Color.black, Color.red, Color.blue, new Color(0, 160, 0),
    Color.magenta, Color.orange, Color.cyan, Color.gray, Color.pink, new Color(128, 64, 0) };

  /**
   * A plot shown in a window.
   * @param title window title
   */
  public xPlot(String title) {
    this(title, null, 600, 600);
  }

  /**
   * A plot shown in a window (file null) or written to a file.
   * @param title plot title
   * @param file image file to write the plot to, null: show it in a window
   * @param w width in pixels
   * @param h height in pixels
   */
  public xPlot(String title, String file, int w, int h) {
    this.title = title;
    this.file = file;
    // Sizes of 0 or below fall back to 600 pixels.
    frame = new PlotFrame(w > 0 ? w : 600, h > 0 ? h : 600);
  }

  /** Plots one curve y(x). */
  public void plotVals(double[] x, double[] y) {
    // Each value becomes a row with a single curve, so this overload draws exactly one curve.
    double[][] xx = new double[x.length][1], yy = new double[y.length][1];
    for (int i = 0; i < x.length; i++) xx[i][0] = x[i];
    for (int i = 0; i < y.length; i++) yy[i][0] = y[i];
    plotVals(xx, yy);
  }

  /** Plots one curve per column of y [point][curve] over the common x. */
  public void plotVals(double[] x, double[][] y) {
    // x[i] is repeated for every curve of row i, so x needs at least as many entries as y has
    // rows.
    double[][] xx = new double[y.length][];
    for (int i = 0; i < y.length; i++) {
      xx[i] = new double[y[i].length];
      java.util.Arrays.fill(xx[i], x[i]);
    }
    plotVals(xx, y);
  }

  /** Plots one curve per column of x and y [point][curve]. */
  public void plotVals(double[][] x, double[][] y) {
    // Rows may be ragged: nc is the widest row, and a curve takes only the rows that have column c
    // in both x and y, so missing entries are skipped, not drawn as 0.
    int nc = 0;
    for (int i = 0; i < y.length; i++) nc = Math.max(nc, y[i].length);
    for (int c = 0; c < nc; c++) {
      ArrayList<double[]> pts = new ArrayList<double[]>();
      for (int i = 0; i < y.length && i < x.length; i++)
        if (c < y[i].length && c < x[i].length) pts.add(new double[]{ x[i][c], y[i][c] });
      // cols is cycled by curve index. Example: two colours and four curves give cols[0], cols[1],
      // cols[0], cols[1].
      Item it = new Item(plotBullets ? Item.BULLETS : Item.LINE, pts.toArray(new double[pts.size()][]),
                         cols != null && cols.length > 0 ? cols[c % cols.length] : COLORS[c % COLORS.length], frame.thick);
      // The legend uses labels and labPos as they are at this call; later changes affect only
      // later plotVals calls.
      if (labels != null && c < labels.length) it.label = labels[c];
      it.labPos = labPos;
      add(it);
    }
  }

  /** Draws a line through the points (x[i], y[i]) in the colour and thickness of the frame. */
  public void plotFunct(double[] x, double[] y) {
    // Extra points of the longer array are ignored.
    double[][] pts = new double[Math.min(x.length, y.length)][];
    for (int i = 0; i < pts.length; i++) pts[i] = new double[]{ x[i], y[i] };
    add(new Item(Item.LINE, pts, frame.color, frame.thick));
  }

  /** Draws the filled polygon of the points pts [point][x, y] in colour c. */
  public void plotShape(double[][] pts, Color c) {
    double[][] p = new double[pts.length][];
    // Only x and y are copied, so later changes to the caller's array do not change the plot.
    for (int i = 0; i < pts.length; i++) p[i] = new double[]{ pts[i][0], pts[i][1] };
    add(new Item(Item.SHAPE, p, c != null ? c : frame.color, frame.thick));
  }

  private void add(Item it) {
    // The lock guards the panels and item lists that render reads from the AWT thread.
    synchronized (this) {
      Panel p = frame.current();
      p.items.add(it);
      double[] r = p.range();
      minvalX = r[0]; maxvalX = r[1]; minvalY = r[2]; maxvalY = r[3];
    }
    // show runs outside the lock; the canvas takes the lock itself in render when it paints.
    if (file == null) frame.show();
  }

  /** A curve, a set of bullets or a shape in data coordinates. */
  private static class Item {
    static final int LINE = 0, BULLETS = 1, SHAPE = 2;
    int type;
    double[][] pts;
    Color color;
    int thick;
    String label;
    /**
     * -1 keeps the item out of the legend; only plotVals sets labPos, so plotFunct and plotShape
     * never appear there.
     */
    int labPos = -1;
    Item(int type, double[][] pts, Color color, int thick) {
      this.type = type; this.pts = pts; this.color = color; this.thick = thick;
    }
  }

  /** One panel of the plot with its items. */
  private static class Panel {
    ArrayList<Item> items = new ArrayList<Item>();
    /** @return {min x, max x, min y, max y} of the finite values, 0, 1 if there are none */
    double[] range() {
      // The range starts inverted so that the first finite point sets it; NaN and infinite
      // coordinates are ignored.
      double[] r = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
      for (Item it : items)
        for (double[] p : it.pts)
          if (isFinite(p[0]) && isFinite(p[1])) {
            r[0] = Math.min(r[0], p[0]); r[1] = Math.max(r[1], p[0]);
            r[2] = Math.min(r[2], p[1]); r[3] = Math.max(r[3], p[1]);
          }
      if (r[0] > r[1]) { r[0] = 0; r[1] = 1; }
      if (r[2] > r[3]) { r[2] = 0; r[3] = 1; }
      return r;
    }
  }

  private static boolean isFinite(double d) {
    return !Double.isNaN(d) && !Double.isInfinite(d);
  }

  /**
   * The frame of the plot: the panels, the pen (thickness, colour) and the window or file the
   * plot goes to.
   */
  public class PlotFrame {

    public double fakty = 1;          // share of the panel height taken by the y range of the values
    public boolean exitOnClose = false; // closing the window ends the program

    private int numX = 1, numY = 1, posX = 0, posY = 0;
    private Panel[][] panels = { { new Panel() } };
    private int thick = 1;
    private Color color = Color.black;
    private int width, height, locX = -1, locY = -1;
    private int stretchL, stretchT, stretchR, stretchB, shiftX, shiftY;
    private Frame window;
    private Canvas canvas;

    PlotFrame(int width, int height) {
      this.width = width;
      this.height = height;
    }

    /** Splits the plot into nx columns and ny rows of panels (the plotted items are kept in panel 0, 0). */
    public void setNumXY(int nx, int ny) {
      synchronized (xPlot.this) {
        // At least 1 x 1, indexed [column][row]. Only panel 0, 0 keeps its items; those of other
        // panels are dropped, and the position goes back to 0, 0.
        Panel[][] p = new Panel[Math.max(nx, 1)][Math.max(ny, 1)];
        for (int i = 0; i < p.length; i++) for (int j = 0; j < p[i].length; j++) p[i][j] = new Panel();
        p[0][0] = panels[0][0];
        panels = p;
        numX = p.length; numY = p[0].length; posX = 0; posY = 0;
      }
    }

    /** Makes the panel in column x, row y the one the next plot calls draw into. */
    public void setPosXY(int x, int y) {
      synchronized (xPlot.this) {
        // Out-of-range positions are clamped to the border panel. The range fields then show the
        // selected panel's range.
        posX = Math.max(0, Math.min(x, numX - 1));
        posY = Math.max(0, Math.min(y, numY - 1));
        double[] r = current().range();
        minvalX = r[0]; maxvalX = r[1]; minvalY = r[2]; maxvalY = r[3];
      }
    }

    /** Line thickness (and bullet size) in pixels of the next plot calls. */
    public void setThick(int t) { thick = Math.max(t, 1); }

    /** Colour of the next plotFunct calls. */
    public void setColor(Color c) { color = c; }

    /** Size of the window or image in pixels. */
    public void setSize(int w, int h) {
      width = w; height = h;
      // Before the first show only the size is stored; it is used when the window is created or
      // the file image is rendered.
      if (window != null) window.setSize(w, h);
    }

    /** Position of the window on the screen. */
    public void setLocation(int x, int y) {
      locX = x; locY = y;
      if (window != null) window.setLocation(x, y);
    }

    /** Enlarges the boxes of the panels by the given pixels to the left, top, right and bottom. */
    public void stretch(int left, int top, int right, int bottom) {
      // Offsets add up over calls, so stretch(5, 0, 0, 0) twice widens the boxes by 10 pixels.
      stretchL += left; stretchT += top; stretchR += right; stretchB += bottom;
      repaint();
    }

    /** Moves the panels by dx, dy pixels. */
    public void shift(int dx, int dy) {
      shiftX += dx; shiftY += dy;
      repaint();
    }

    /** Shows the plot in its window, or writes it to the file. */
    public void plotNow() {
      // IOException is wrapped in an unchecked exception, so callers need no throws clause.
      if (file == null) { show(); return; }
      try { write(file); }
      catch (IOException e) { throw new RuntimeException("cannot write plot " + file + ": " + e.getMessage(), e); }
    }

    Panel current() { return panels[posX][posY]; }

    private void repaint() {
      if (canvas != null) canvas.repaint();
    }

    void show() {
      // The window is created on the first show only; later calls only repaint it.
      if (window == null) {
        window = new Frame(title);
        canvas = new Canvas() {
          private static final long serialVersionUID = 1L;
          public void paint(Graphics g) {
            // Each paint renders at the canvas's current size, so resizing the window rescales the
            // plot.
            BufferedImage im = render(getWidth(), getHeight());
            g.drawImage(im, 0, 0, null);
          }
          // AWT's default update clears the canvas before paint; drawing the full image directly
          // makes that clearing unnecessary.
          public void update(Graphics g) { paint(g); }
        };
        window.add(canvas);
        window.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            window.dispose();
            if (exitOnClose) System.exit(0);
          }
        });
        window.setSize(width, height);
        // locX -1 means that no position was set, so the window system places the window.
        if (locX >= 0) window.setLocation(locX, locY);
        window.setVisible(true);
      }
      canvas.repaint();
    }

    /** Writes the plot as .eps or as an image of the format named by the file's extension. */
    void write(String path) throws IOException {
      BufferedImage im = render(width, height);
      // The text after the last dot, lower-cased, names the format; a path without a dot is
      // written as png.
      String ext = path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "png";
      File f = new File(path);
      if (f.getParentFile() != null) f.getParentFile().mkdirs();
      if (ext.equals("eps")) { writeEps(im, f); return; }
      BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.getGraphics().drawImage(im, 0, 0, null);
      // ImageIO.write returns false when no writer knows the format name.
      if (!ImageIO.write(rgb, ext, f)) throw new IOException("unknown image format " + ext);
    }

    private void writeEps(BufferedImage im, File f) throws IOException {
      int w = im.getWidth(), h = im.getHeight();
      // The EPS embeds the rendered bitmap as hex RGB, one PostScript unit per pixel.
      PrintWriter pw = new PrintWriter(f, "US-ASCII");
      pw.println("%!PS-Adobe-3.0 EPSF-3.0");
      pw.println("%%BoundingBox: 0 0 " + w + " " + h);
      pw.println("%%Title: " + title);
      pw.println("%%EndComments");
      // picstr holds one row of 3 bytes per pixel, e.g. 1800 bytes for w = 600; the scale maps the
      // unit square onto w x h.
      pw.println("gsave /picstr " + (3 * w) + " string def " + w + " " + h + " scale");
      // The matrix [w 0 0 -h 0 h] flips y, because image rows run downwards and PostScript y runs
      // upwards.
      pw.println(w + " " + h + " 8 [" + w + " 0 0 -" + h + " 0 " + h + "] {currentfile picstr readhexstring pop} false 3 colorimage");
      StringBuilder sb = new StringBuilder();
      for (int y = 0; y < h; y++) {
        sb.setLength(0);
        for (int x = 0; x < w; x++) {
          // Alpha is dropped; each pixel becomes six hex digits, rrggbb.
          int rgb = im.getRGB(x, y) & 0xffffff;
          sb.append(String.format("%06x", rgb));
          // A line break after every 20 pixels (120 hex digits) keeps the lines short;
          // readhexstring skips the whitespace.
          if (x % 20 == 19) sb.append('\n');
        }
        pw.println(sb);
      }
      pw.println("grestore showpage");
      pw.println("%%EOF");
      pw.close();
    }

    /** Draws the whole plot into an image of w x h pixels. */
    BufferedImage render(int w, int h) {
      // At least 1 x 1, because BufferedImage rejects a size of zero.
      BufferedImage im = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = im.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(Color.white);
      g.fillRect(0, 0, w, h);
      g.setFont(new Font("SansSerif", Font.PLAIN, 11));
      FontMetrics fm = g.getFontMetrics();
      int top = 0;
      // The title is drawn only into the file image; the window shows it in its title bar.
      if (title != null && file != null) {
        g.setColor(Color.black);
        g.drawString(title, (w - fm.stringWidth(title)) / 2, fm.getAscent() + 4);
        top = fm.getHeight() + 6;
      }
      synchronized (xPlot.this) {
        // All cells have the same size; spare pixels stay blank, e.g. w = 600 and numX = 7 give
        // 85-pixel cells and 5 spare pixels.
        int cw = w / numX, ch = (h - top) / numY;
        for (int i = 0; i < numX; i++)
          for (int j = 0; j < numY; j++) {
            // Margins: 55 pixels on the left for the y labels, 15 on the right, 10 on top, and a
            // line of text below for the tick labels. stretch and shift move these edges.
            int x0 = i * cw + 55 - stretchL + shiftX, x1 = (i + 1) * cw - 15 + stretchR + shiftX;
            int y0 = top + j * ch + 10 - stretchT + shiftY;
            int y1 = top + (j + 1) * ch - fm.getHeight() - 6 + stretchB + shiftY;
            // The bottom row gives up another text line for unitX.
            if (j == numY - 1) y1 -= fm.getHeight();
            // Boxes are at least 1 pixel wide and high, so the scales sx and sy stay finite and
            // positive.
            drawPanel(g, panels[i][j], x0, y0, Math.max(x1, x0 + 1), Math.max(y1, y0 + 1), j == numY - 1);
          }
      }
      g.dispose();
      return im;
    }

    private void drawPanel(Graphics2D g, Panel p, int x0, int y0, int x1, int y1, boolean bottom) {
      FontMetrics fm = g.getFontMetrics();
      double[] r = p.range();
      // A zero range is widened to 1 to avoid division by zero; then 2% padding follows. Example:
      // x 0..10 becomes -0.2..10.2.
      if (r[1] - r[0] == 0) { r[0] -= 0.5; r[1] += 0.5; }
      if (r[3] - r[2] == 0) { r[2] -= 0.5; r[3] += 0.5; }
      double padX = (r[1] - r[0]) * 0.02, padY = (r[3] - r[2]) * 0.02;
      r[0] -= padX; r[1] += padX; r[2] -= padY; r[3] += padY;
      // the values take the share fakty of the height, the rest above them is left to the legend
      if (fakty > 0) r[3] = r[2] + (r[3] - r[2]) / fakty;
      // With fakty 0.5, y 0..10 is padded to -0.2..10.2 and then stretched to -0.2..20.6, leaving
      // the upper half free.
      double xmin = r[0], xmax = r[1], ymin = r[2], ymax = r[3];
      // Pixels per unit. Example: a 500-pixel box over -0.2..10.2 gives about 48.1.
      double sx = (x1 - x0) / (xmax - xmin), sy = (y1 - y0) / (ymax - ymin);
      // ticks and grid
      g.setStroke(new BasicStroke(1));
      if (caps != null) {
        // Captions are placed only at integer x inside the range and below caps.length; negative k
        // is skipped, and a null caption gives an empty label.
        for (int k = (int)Math.ceil(xmin); k <= xmax && k < caps.length; k++) {
          if (k < 0) continue;
          int px = x0 + (int)Math.round((k - xmin) * sx);
          tickX(g, px, y0, y1, caps[k] != null ? caps[k] : "");
        }
      }
      else {
        // About one x tick per 70 pixels and one y tick per 40 pixels, at least 2 each.
        double step = niceStep(xmax - xmin, Math.max(2, (x1 - x0) / 70));
        // The tolerance of 1e-9 steps keeps the last tick at xmax from being lost to the rounding
        // of v += step.
        for (double v = Math.ceil(xmin / step) * step; v <= xmax + step * 1e-9; v += step)
          tickX(g, x0 + (int)Math.round((v - xmin) * sx), y0, y1, num(v, step));
      }
      double step = niceStep(ymax - ymin, Math.max(2, (y1 - y0) / 40));
      for (double v = Math.ceil(ymin / step) * step; v <= ymax + step * 1e-9; v += step) {
        // Pixel y grows downwards, so values are measured up from the bottom edge y1.
        int py = y1 - (int)Math.round((v - ymin) * sy);
        if (doGrid) { g.setColor(Color.lightGray); g.drawLine(x0, py, x1, py); }
        g.setColor(Color.black);
        g.drawLine(x0 - 4, py, x0, py);
        String s = num(v, step);
        g.drawString(s, x0 - 6 - fm.stringWidth(s), py + fm.getAscent() / 2);
      }
      g.setColor(Color.black);
      g.drawRect(x0, y0, x1 - x0, y1 - y0);
      if (bottom && unitX != null)
        g.drawString(unitX, (x0 + x1 - fm.stringWidth(unitX)) / 2, y1 + 2 * fm.getHeight() + 4);
      if (unitY != null) {
        AffineTransform at = g.getTransform();
        g.rotate(-Math.PI / 2);
        // After the rotation by -90 degrees, x is minus the vertical centre and y is the
        // horizontal position, at least 2 pixels from the left edge.
        g.drawString(unitY, -(y0 + y1 + fm.stringWidth(unitY)) / 2, Math.max(2, x0 - 45) + fm.getAscent());
        g.setTransform(at);
      }
      // the items
      java.awt.Shape clip = g.getClip();
      // The +1 keeps the box border inside the clip. Points above the box, e.g. when fakty is
      // above 1, are cut off.
      g.clipRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
      ArrayList<Item> legend = new ArrayList<Item>();
      for (Item it : p.items) {
        g.setColor(it.color);
        g.setStroke(new BasicStroke(it.thick, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int n = it.pts.length;
        int[] px = new int[n], py = new int[n];
        // Non-finite points are not plotted; a curve is broken on both sides of them.
        boolean[] ok = new boolean[n];
        for (int k = 0; k < n; k++) {
          ok[k] = isFinite(it.pts[k][0]) && isFinite(it.pts[k][1]);
          if (ok[k]) {
            px[k] = x0 + (int)Math.round((it.pts[k][0] - xmin) * sx);
            py[k] = y1 - (int)Math.round((it.pts[k][1] - ymin) * sy);
          }
        }
        if (it.type == Item.SHAPE) g.fillPolygon(px, py, n);
        else if (it.type == Item.BULLETS) {
          // Bullet diameter is the thickness plus 1, centred on the point.
          int d = it.thick + 1;
          for (int k = 0; k < n; k++) if (ok[k]) g.fillOval(px[k] - d / 2, py[k] - d / 2, d, d);
        }
        else
          for (int k = 1; k < n; k++) if (ok[k - 1] && ok[k]) g.drawLine(px[k - 1], py[k - 1], px[k], py[k]);
        if (it.label != null && it.labPos >= 0) legend.add(it);
      }
      // The clip is restored so that the legend and the following panels are not cut.
      g.setClip(clip);
      // the legend
      if (!legend.isEmpty()) {
        int lw = 0;
        for (Item it : legend) lw = Math.max(lw, fm.stringWidth(it.label));
        int lh = legend.size() * fm.getHeight();
        // The corner is taken from the first legend item: 2 and 3 right, odd values lower, e.g. 3
        // is lower right.
        int pos = legend.get(0).labPos;
        // 30 pixels leave room for the 15-pixel sample line and the text, which starts at 20.
        int lx = pos >= 2 ? x1 - lw - 30 : x0 + 8;
        int ly = pos % 2 == 1 ? y1 - lh - 4 : y0 + 4;
        g.setStroke(new BasicStroke(2));
        for (Item it : legend) {
          g.setColor(it.color);
          g.drawLine(lx, ly + fm.getHeight() / 2, lx + 15, ly + fm.getHeight() / 2);
          g.setColor(Color.black);
          g.drawString(it.label, lx + 20, ly + fm.getAscent());
          ly += fm.getHeight();
        }
      }
    }

    private void tickX(Graphics2D g, int px, int y0, int y1, String s) {
      FontMetrics fm = g.getFontMetrics();
      if (doGrid) { g.setColor(Color.lightGray); g.drawLine(px, y0, px, y1); }
      g.setColor(Color.black);
      g.drawLine(px, y1, px, y1 + 4);
      g.drawString(s, px - fm.stringWidth(s) / 2, y1 + 4 + fm.getAscent());
    }
  }

  /** @return a step of 1, 2 or 5 times a power of ten giving about n ticks over range */
  private static double niceStep(double range, int n) {
    // Example: range 0.37 and n 4 give raw 0.0925, mag 0.01 and f 9.25, so the step is 10 x 0.01 =
    // 0.1.
    double raw = range / n, mag = Math.pow(10, Math.floor(Math.log10(raw)));
    double f = raw / mag;
    return (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * mag;
  }

  /** @return v with as many decimals as the step needs */
  private static String num(double v, double step) {
    // A step of 0.05 gives 2 decimals and a step of 10 gives none; the 1e-9 prevents an extra
    // decimal when log10 of an exact power such as 0.1 is rounded.
    int dec = Math.max(0, (int)Math.ceil(-Math.log10(step) - 1e-9));
    // Residues of the tick summation such as -1e-17 would otherwise print as -0.0.
    if (Math.abs(v) < step * 1e-6) v = 0;
    // Locale.US always gives a decimal point, whatever the default locale.
    return String.format(java.util.Locale.US, "%." + dec + "f", v);
  }
}
