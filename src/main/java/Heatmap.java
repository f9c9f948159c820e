/*
 * Reads per-species cluster counts from a MySQL table and outputs them in the form chosen by the
 * first token of the argument. main calls getHeatChartData, which sorts the species names, opens a
 * connection and switches database. It then collects the distinct cluster ids matching the gene
 * prefixes, and counts rows per species and cluster into Species objects. The cluster ids and the
 * largest count are kept in static fields, so getHeatChartData must run before any output method
 * reads allClusterIDs. Each output method walks the same species-by-cluster grid and turns absent
 * clusters into 0.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.tc33.jheatchart.HeatChart;

public class Heatmap {

	String [] species;
	/**
	 * Filled by getHeatChartData with the distinct cluster ids; every output method uses this
	 * order for the cluster axis.
	 */
	static int [] allClusterIDs;
	/**
	 * Largest count seen in any species and cluster row by findAllSpecies. It starts at 0, only
	 * grows, and is printed only in webpage mode.
	 */
	static int maxCount = 0;
	/**
	 * main overwrites this with the first token before any use.
	 */
	static String option = "webpage";
	
	public static void main(String [] args)
	{
		
		// The single argument holds two space-separated lists split by ';': the option followed by
		// species names, then gene id prefixes. For "table a b;g1 g2" the option is "table", the
		// species are a and b, and the genes are g1 and g2.
		String[] tmp = args[0].split(";");
		String[] primers = tmp[0].split(" ");
		String[] geneArgs = tmp[1].split(" ");
		option = primers[0];
		String[] speciesArgs = Arrays.copyOfRange(primers, 1, primers.length);
		Species [] species = getHeatChartData(geneArgs, speciesArgs);
		// An option matching none of the three still runs both queries and the per-species
		// printout in getHeatChartData.
		if(option.equals("table"))
			generateDelimitedTable(species);
		if(option.equals("image"))
			generateHeatMapImage(species);		
		if(option.equals("webpage"))
		{
		// Webpage output is two lines: the cluster ids joined by commas, then maxCount. For
		// example, ids 4 and 7 with a top count of 9 print "4,7" and "9".
		for(int c=0; c < allClusterIDs.length; c++)
		{
			String endChar = "";
			if(c+1 < allClusterIDs.length)
				endChar = ",";
			System.out.print(allClusterIDs[c]+endChar);
		}
		System.out.println();
		System.out.println(maxCount);
		}
}
	
	private static void generateHeatMapImage(Species[] species) 
	{
		// Rows are clusters and columns are species, so the x axis carries the species names set
		// below and the y axis the clusters.
		double [][] heatMapVals = new double [allClusterIDs.length][species.length];
		for(int s=0; s < species.length; s++)
		{
			for(int c=0; c < allClusterIDs.length; c++)
			{
				int frequency = species[s].findClusterFrequency(allClusterIDs[c]);
				if(frequency == -1) frequency = 0;
				heatMapVals[c][s] = frequency;
			}
		}
		String [] names = new String [species.length];
		for(int s=0; s < species.length; s++)
		{
			names[s]=species[s].name;
		}
		HeatChart heatChart = new HeatChart(heatMapVals);
        Color axisColor = new Color(0, 0, 0);
        Color background = new Color(255, 255, 255);
        Dimension cellSize = new Dimension(20, 20);
        heatChart.setAxisColour(axisColor);
        heatChart.setBackgroundColour(background);
        heatChart.setCellSize(cellSize);
        heatChart.setXValues(names);
        heatChart.setTitle("Heat Map");
        heatChart.setYAxisLabel("Cluster ID");
        heatChart.setXAxisLabel("Species");
		heatChart.setHighValueColour(Color.red);
		heatChart.setLowValueColour(Color.blue);
		heatChart.setAxisThickness(1);
		heatChart.setColourScale(.8);
        heatChart.setHighValueColour(Color.red);
        heatChart.setLowValueColour(Color.blue);
        heatChart.setAxisThickness(1);
        heatChart.setColourScale(.8);
       Image heatMap = heatChart.getChartImage();
       // The chart is written as JPEG to heatmap.jpg in the working directory, replacing any file
       // there; a write failure only prints a message.
       File output = new File("heatmap.jpg");
       try {
		ImageIO.write((RenderedImage) heatMap, "jpeg", output);
	} catch (IOException e) {
		System.out.println("Unable to write image to file");
	}
	}

	private static void generateDelimitedTable(Species[] species) {
		System.out.println("About to create a new tab delimited file with data requested.\nPlease name new file:");
		// The file name is the next whitespace-separated token from standard input, so a name with
		// spaces is cut at the first space.
		Scanner in = new Scanner(System.in);
		String filename = in.next();
		in.close();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(filename);
		} catch (IOException e) {
			System.out.println("File failed to create");
			return;
		}
		PrintWriter printWriter = new PrintWriter(fileWriter);
		// The header is "Cluster id" followed by a tab and each species name. Every cluster row
		// starts with a newline, so the file ends without one. For species a and b, cluster 4 with
		// counts 3 and 0 gives the row "4\t3\t0".
		printWriter.print("Cluster id");
		for(int s=0; s < species.length; s++)
		{
			printWriter.print("\t"+species[s].name);
		}
		for(int c=0; c < allClusterIDs.length; c++)
		{
			printWriter.print("\n"+allClusterIDs[c]);
			for(int s=0; s < species.length; s++)
			{
				int frequency = species[s].findClusterFrequency(allClusterIDs[c]);
				if(frequency == -1) frequency = 0;
				printWriter.print("\t"+frequency);
			}
		}
		// Closing the PrintWriter flushes the rows and closes the FileWriter beneath it.
		printWriter.close();
	}

	public static Species [] getHeatChartData(String [] geneIDs, String [] speciesArgs)
	{
		Statement statement = null;
		Connection connection = null;
		// findAllSpecies walks the rows in the order the query sorts species in, which ignores case.
		Arrays.sort(speciesArgs, String.CASE_INSENSITIVE_ORDER);
		// Both queries share this connection until it is closed below. getAllClusters must run
		// first, since findAllSpecies filters on its ids.
		connection = openConnection();
		connection = selectDatabase(statement, connection);
		int[] clusterIDs = getAllClusters(geneIDs, connection, speciesArgs);
		// Stored statically because main and the output methods read the cluster axis from here.
		allClusterIDs = clusterIDs;
		Species [] species = findAllSpecies(clusterIDs, connection, speciesArgs);
		try {
			connection.close();
		} catch (SQLException e) { }
		// Echoes the grid to standard output for every option: each species name, then
		// comma-separated counts in allClusterIDs order.
		for(int s=0; s < species.length; s++)
		{
			System.out.print(species[s].name+",");
			for(int c=0; c < allClusterIDs.length; c++)
			{
				String endChar = "";
				if(c+1 < allClusterIDs.length)
					endChar = ",";
				System.out.print(species[s].findClusterFrequency(allClusterIDs[c])+endChar);
			}
			System.out.println("");
		}
		return species;
	}
	public static void displayHeatChart(Species [] species)
	{
		Frame f = new Frame("heatMapFrame");		
			// Each species is a 25-pixel column and each cluster a 25-pixel row, so two species
			// and three clusters give a 50 by 75 image.
			Image i = new BufferedImage(species.length*25, allClusterIDs.length*25, BufferedImage.TYPE_INT_RGB);
			Graphics g = i.getGraphics();
		for(int s=0; s < species.length; s++)
		{
			for(int c=0; c < allClusterIDs.length; c++)
			{
				int frequency = species[s].findClusterFrequency(allClusterIDs[c]);
				if(frequency == -1) frequency = 0;
				// The red channel is frequency*5, capped at 255 for counts above 51.
				Color color = new Color(Math.min(frequency*5, 255), 50, 50);
				g.setColor(color);
				g.fillRect(s*25, c*25, 25, 25);
			}
		}
		f.add(new JLabel(new ImageIcon(i)));
		// Closing the window disposes only this frame.
		f.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				f.dispose();
			}
		});
		f.pack();
		f.setVisible(true);
	}
	private static Species[] findAllSpecies(int[] clusterIDs, Connection connection, String [] speciesArgs) 
	{
		String inStatement = getInStatement(clusterIDs);
		// There is one species=? placeholder per requested name, joined by OR and bound in
		// speciesArgs order below. Cluster ids go into the SQL text directly through
		// getInStatement.
		String speciesList = "species=?";
		for(int i=0; i < speciesArgs.length; i++)
		{
			if(i+1 < speciesArgs.length)
			{
				speciesList+=" OR species=?";
			}
		}
		PreparedStatement findSpecies = null;
		ResultSet rs = null;
		try {
			// Grouping by species and cluster yields one row per pair that occurs, with its row
			// count, so a species with no matches has no rows at all.
			findSpecies = connection.prepareStatement("select super_id, species, count(species) from super_clust WHERE ("+speciesList+") AND super_id "+inStatement+"group by species, super_id order by species");
			for(int i=0; i < speciesArgs.length; i++)
			{
				findSpecies.setString(i+1, speciesArgs[i]);
			}
		} catch (SQLException e) 
		{
			System.out.println("Statement failed to prepare");
			System.err.println("SQLException: " + e.getMessage());
		}
		try 
		{
			rs = findSpecies.executeQuery();
		} catch (SQLException e) 
		{
			System.out.println("Could not execute Query, possible error in statement");
			System.err.println("SQLException: " + e.getMessage());
		}
		try 
		{
			// Moves onto the first row so the walk below can read it straight away.
			rs.next();
		} catch (SQLException e) 
		{
			System.out.println("Error in returned data - check database");
			System.err.println("SQLException: " + e.getMessage());
		}
		// There is one Species per requested name, kept in speciesArgs order. getHeatChartData
		// sorted speciesArgs, so the walk below lines up with the rows.
		Species[] rawSpecies = new Species[speciesArgs.length];
		for(int i=0; i < speciesArgs.length; i++)
		{
			rawSpecies[i] = new Species();
		}
		// cs indexes rawSpecies and j indexes speciesArgs; the two always advance together.
		int cs = 0;
		int j = 0;
		String lastSpecies = "";
		// Rows are sorted by species; walk them alongside speciesArgs, advancing to the next species
		// once the row's species sorts after the current one. Reading past the last row ends the loop.
		try {
			while(rs.getString(2) != null)
			{
				if(speciesArgs[j].compareToIgnoreCase(rs.getString(2)) == 0)
				{
					rawSpecies[cs].name = rs.getString(2);
					rawSpecies[cs].addCluster(rs.getInt(1), rs.getInt(3));
					if(rs.getInt(3) > maxCount)
						maxCount = rs.getInt(3);
					lastSpecies = rawSpecies[cs].name;
					rs.next();
				}
				if(speciesArgs[j].compareToIgnoreCase(rs.getString(2)) < 0)
				{
					// This skips a requested species that has no rows but still gives it a name.
					// With args a,b,c and rows only for a and c: after a's rows, row c sorts after
					// a, so j and cs move to b. b is named, then they move to c, where the outer
					// loop resumes matching.
					while(speciesArgs[j].compareToIgnoreCase(rs.getString(2)) < 0)
					{
						if(lastSpecies.compareToIgnoreCase(speciesArgs[j]) < 0)
						{
							rawSpecies[cs].name = speciesArgs[j];
							lastSpecies = rawSpecies[cs].name;
						}
						j++;
						cs++;
					}
				}
			}
		} catch (SQLException e) {
			// Reading past the final row raises an exception that lands here as the normal way
			// out, so nothing is reported.
			System.out.print("");
			System.err.print("");
		}
		// Species from index cs onward take their names from speciesArgs. This also replaces the
		// database spelling for the species at cs, the last one the walk reached.
		if(cs < rawSpecies.length)
		{
			for(int i=cs; i < rawSpecies.length; i++)
			{
				rawSpecies[i].name = speciesArgs[i];
			}
			return rawSpecies;
		}
	
		return rawSpecies;
	}

	private static String getInStatement(int[] clusterIDs) 
	{
		// Builds the text of an IN list: ids 4 and 7 give "IN (4,7)". With no ids it gives "IN
		// (NULL)", which matches no row.
		String inStatement = "IN (";
		if(clusterIDs.length == 0)
			inStatement+="NULL)";
		for(int i=0; i < clusterIDs.length; i++)
		{
			inStatement+=clusterIDs[i];
			if(i+1 < clusterIDs.length)
			{
				inStatement+=",";
			}
			else
			{
				inStatement+=")";
			}
		}
		return inStatement;
	}

	private static int[] getAllClusters(String[] geneIDs, Connection connection, String [] speciesArgs) 
	{
		ResultSet rs = null;
		// There is one LIKE placeholder per gene, joined by OR.
		String logicStatement = "gene LIKE ?";
		for(int i = 0; i < geneIDs.length; i++)
		{
			if(i+1 < geneIDs.length)
			{
				logicStatement+=" OR gene LIKE ?";		
			}
		}
		String speciesList = "species=?";
		for(int i=0; i < speciesArgs.length; i++)
		{
			if(i+1 < speciesArgs.length)
			{
				speciesList+=" OR species=?";
			}
		}
		PreparedStatement findCluster;
		try {
			// DISTINCT gives each cluster id once, however many species have it.
			findCluster = connection.prepareStatement("SELECT DISTINCT super_id FROM super_clust WHERE ("+speciesList+") AND ("+logicStatement+")");
			// Parameters are bound in the order their placeholders appear in the query: all
			// species first, then all genes.
			int param = 1;
			for(int i=0; i < speciesArgs.length; i++)
			{
				findCluster.setString(param++, speciesArgs[i]);
			}
			for(int i=0; i < geneIDs.length; i++)
			{
				// The trailing % makes each gene a prefix match, so g1 also matches g12.
				findCluster.setString(param++, geneIDs[i]+"%");
			}
		} catch (SQLException e1) {
			System.out.println("Statment failed to prepare");
			System.err.println("SQLException: " + e1.getMessage());
			findCluster = null;
		}
		try {
			rs = findCluster.executeQuery();
		} catch (SQLException e) {
			System.out.println("Unable to execute Query");
			System.err.println("SQLException: " + e.getMessage());
		}
		int totalClusters = 0;
		try {
			// The row count comes from moving to the last row and reading its number. beforeFirst
			// rewinds so the fill loop's first next() lands on row one. An empty result gives no
			// ids.
			rs.last();
			totalClusters = rs.getRow();
			rs.beforeFirst();
		} catch (SQLException e) {
			System.out.println("Error in data, unable to parse");
			System.err.println("SQLException: " + e.getMessage());
		}
		int [] allClusters = new int [totalClusters];
		for(int i=0; i < allClusters.length; i++)
		{
			
			try {
				
				rs.next();
				allClusters[i] = rs.getInt(1);
			} catch (SQLException e) { }
		}
		return allClusters;
	}

	private static Connection selectDatabase(Statement statement,
			Connection connection) {
		PreparedStatement useDatabase;
		try{
			// USE makes inparanoid_data the default database for this connection, so the
			// unqualified table super_clust in later queries resolves there. The same connection
			// is returned.
			useDatabase = connection.prepareStatement("USE inparanoid_data");
		} catch (SQLException e2) 
		{
			System.out.println("Unexpected Error");
			System.err.println("SQLException: " + e2.getMessage());
			useDatabase = null;
		}
		try {
			useDatabase.execute();
		} catch (SQLException e) {
			System.out.println("Unexpected Error");
			System.err.println("SQLException: " + e.getMessage());
		}
		return connection;		
	}
	private static Connection openConnection()
	{
		Properties properties = new Properties();
		properties.setProperty("user","inparanoid-read-user");
		properties.setProperty("password","YOUR_DB_PASSWORD");
		properties.setProperty("autoReconnect", "true");
		properties.setProperty("useOldUTF8Behavior","true");
	    properties.setProperty("zeroDateTimeBehavior","convertToNull");
		properties.setProperty( "dontTrackOpenResources", "true" );
		// The JDBC URL can be overridden with the db.url system property; otherwise the built-in
		// default is used.
		String url = System.getProperty("db.url", "jdbc:mysql://db.example:3306/inparanoid_data");
		try {
			// Loading the driver class by name registers it with DriverManager. A failure here is
			// only reported, and getConnection still runs.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception x) {
			System.out.println("Unable to load the driver class!" );
		}
		try {
			// When no connection can be made, the message is printed and null is returned.
			return DriverManager.getConnection(url, properties);
		} catch (SQLException x) {
			System.out.println("Couldn\u2019t get connection!");
			   System.err.println("SQLException: " + x.getMessage());
			   return null;
			}
	}

}
