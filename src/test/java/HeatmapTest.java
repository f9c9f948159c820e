/*
 * Runs Heatmap's command-line entry point with one argument: a mode word, species names, a
 * semicolon, then gene names. The run helper captures what it prints so tests can compare rows of
 * per-cluster counts, the cluster id line and the largest count. Table mode reads an output path
 * from standard input and writes a tab-separated file. Image mode writes heatmap.jpg, and the
 * display test reads pixels from a shown window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Heatmap against the rows in src/test/rows.sql, loaded into the local database.
 */
public class HeatmapTest {

	/**
	 * Each line is a species name followed by its counts in clusters 1, 2 and 3; the table test's
	 * file holds the same counts transposed.
	 */
	private static final String ROWS = "human,2,0,60\nmouse,1,1,0\n";

	@BeforeClass
	public static void pointAtLocalDatabase()
	{
		System.setProperty("db.url", "jdbc:mysql://localhost:3306/inparanoid_data");
	}

	private static String run(String arg)
	{
		// Kept so the real stream can be restored after capture.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes every println into the buffer before it is read.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			Heatmap.main(new String[] {arg});
		}
		finally
		{
			// Restored in finally, so a throwing main does not leave later tests writing into a
			// stale buffer.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void webpagePrintsRowsClusterIdsAndLargestCount()
	{
		// Rows come first, then the cluster ids joined by commas, then the largest count (60).
		assertEquals(ROWS + "1,2,3\n60\n", run("webpage human mouse;ABC DEF"));
		// Cluster 1 matches a human and a mouse gene, and is listed once.
		assertTrue(run("webpage human mouse;ABC QRS").startsWith("human,2\nmouse,1\n1\n"));
	}

	@Test(timeout = 10000)
	public void speciesOutOfOrderGiveTheSameOutput()
	{
		// Neither the order nor the case of species names may change the printed output.
		assertEquals(run("webpage human mouse;ABC DEF"), run("webpage mouse human;ABC DEF"));
		assertEquals(run("webpage human mouse;ABC DEF"), run("webpage Human mouse;ABC DEF"));
	}

	@Test
	public void speciesWithNoRowsKeepTheirNamesWithZeroCounts()
	{
		// Species without matches keep their alphabetical place, with a zero for each of the three
		// clusters.
		assertEquals("human,2,0,60\nlemur,0,0,0\nmouse,1,1,0\nzebrafish,0,0,0\n1,2,3\n60\n",
				run("webpage human lemur mouse zebrafish;ABC DEF"));
		// No gene matches XYZ, so there are no clusters.
		assertTrue(run("webpage human mouse;XYZ").startsWith("human,\nmouse,\n\n"));
	}

	@Test
	public void tableWritesTheNamedFile() throws Exception
	{
		File file = File.createTempFile("heatmap", ".tsv");
		// Table mode takes its output path from standard input, which is not reset afterwards.
		System.setIn(new ByteArrayInputStream(file.getPath().getBytes()));
		assertTrue(run("table human mouse;ABC DEF").startsWith(ROWS));
		assertEquals("Cluster id\thuman\tmouse\n1\t2\t1\n2\t0\t1\n3\t60\t0", Files.readString(file.toPath()));
		file.delete();
	}

	@Test
	public void imageWritesHeatmapJpg() throws Exception
	{
		File file = new File("heatmap.jpg");
		// Deleting first makes the later read depend on this run having written the file.
		file.delete();
		assertEquals(ROWS, run("image human mouse;ABC DEF"));
		assertNotNull(ImageIO.read(file));
		file.delete();
	}

	@Test
	public void displayHeatChartShowsFilledCellsInAWindow()
	{
		Species[] species = Heatmap.getHeatChartData(new String[] {"ABC", "DEF"}, new String[] {"human", "mouse"});
		Heatmap.displayHeatChart(species);
		Frame frame = null;
		for(Frame f : Frame.getFrames())
		{
			// Matching on title and visibility skips frames left by other code.
			if(f.isShowing() && f.getTitle().equals("heatMapFrame"))
				frame = f;
		}
		assertNotNull(frame);
		// Assumes the frame's first component is a label whose icon wraps a BufferedImage; any
		// other layout fails the cast.
		BufferedImage image = (BufferedImage) ((ImageIcon) ((JLabel) frame.getComponent(0)).getIcon()).getImage();
		// Human's count of 60 in cluster 3 is capped at full red; cluster 1's count of 2 fills its cell.
		assertEquals(new Color(255, 50, 50).getRGB(), image.getRGB(12, 62));
		assertEquals(new Color(10, 50, 50).getRGB(), image.getRGB(2, 2));
		// Disposed so the window does not outlive the test.
		frame.dispose();
	}
}
