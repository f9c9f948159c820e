-- Test rows for src/test/java/HeatmapTest.java; load after schema.sql.
USE inparanoid_data;
DELETE FROM super_clust;
INSERT INTO super_clust VALUES
	(1, 'human', 'ABC1'), (1, 'human', 'ABC2'), (1, 'mouse', 'QRS1'),
	(2, 'mouse', 'DEF1'),
	(4, 'rat', 'ABC3');
-- Cluster 3 holds 60 human genes, a count above 51.
INSERT INTO super_clust SELECT 3, 'human', CONCAT('DEF', seq) FROM seq_1_to_60;
