-- Sample catalogue of the Reptile provider stand-in: customer 1, warehouse 1.
INSERT INTO configuration (_id, currency) VALUES (1, 'EUR');

-- Filterable: Brand (enumeration) and Category (hierarchical, three levels). Notes is not an
-- enumeration and Colour can't filter, so neither is offered.
INSERT INTO custom_fields (_id, displayName, type, canFilter) VALUES
  (1, 'Brand', 'ENUMERATION', 1),
  (2, 'Category', 'HIERARCHICAL_ENUMERATION', 1),
  (3, 'Notes', 'TEXT', 1),
  (4, 'Colour', 'ENUMERATION', 0);
INSERT INTO hierarchical_levels (_id, field_id, name, level) VALUES
  (1, 2, 'Department', 0),
  (2, 2, 'Group', 1),
  (3, 2, 'Kind', 2);
INSERT INTO enumerators (_id, field_id, parent_id, name) VALUES
  (10, 1, NULL, 'ExoHeat'),
  (11, 1, NULL, 'ReptiGrow'),
  (20, 2, NULL, 'Food'),
  (21, 2, 20, 'Live'),
  (22, 2, 21, 'Crickets'),
  (23, 2, 21, 'Worms'),
  (24, 2, NULL, 'Equipment'),
  (25, 2, 24, 'Heating'),
  (26, 2, 24, 'Lighting'),
  (40, 4, NULL, 'Green');

INSERT INTO products (_id, name, code, description) VALUES
  (1, 'Basking Lamp', 'L-200', 'Equipment|Lighting'),
  (2, 'Cricket Feed', 'F-010', 'Food|Live|Crickets'),
  (3, 'Heat Mat', 'H-150', 'Equipment|Heating'),
  (4, 'Mealworms', 'F-020', 'Food|Live|Worms'),
  (5, 'Substrate', 'S-001', 'Habitat'),
  (6, 'Thermostat', 'T-100', 'Equipment|Heating');
INSERT INTO product_enumerators (product_id, enumerator_id) VALUES
  (1, 10), (1, 26), (2, 11), (2, 22), (3, 10), (3, 25), (4, 11), (4, 23), (6, 10), (6, 25);

-- Substrate has no order unit; Cricket Feed and Thermostat have two.
INSERT INTO order_units (_id, product_id, name, multiplier) VALUES
  (101, 1, 'Each', 1),
  (201, 2, 'Crate of 24', 24),
  (202, 2, 'Box of 6', 6),
  (301, 3, 'Each', 1),
  (401, 4, 'Tub', 1),
  (601, 6, 'Single', 1),
  (602, 6, 'Pack of 2', 2);

-- Heat Mat has a price for customer 2 only.
INSERT INTO order_unit_prices (_id, order_unit_id, customer_id, price) VALUES
  (1, 101, 1, 150.0),
  (2, 101, 2, 140.0),
  (3, 201, 1, 100.0),
  (4, 202, 1, 30.0),
  (5, 301, 2, 80.0),
  (6, 401, 1, 20.0),
  (7, 601, 1, 45.0),
  (8, 602, 1, 85.0);

-- Numbers or StockLevelNames labels; Thermostat's units disagree.
INSERT INTO stock_levels (_id, order_unit_id, warehouse_id, value) VALUES
  (1, 101, 1, '8'),
  (2, 201, 1, '1'),
  (3, 202, 1, '3'),
  (4, 301, 1, 'NORMAL'),
  (5, 401, 1, '120'),
  (6, 601, 1, 'LOW'),
  (7, 602, 1, 'OVER_STOCK'),
  (8, 101, 2, '60');

-- The lamp's image is stored; its manual is no image, its thumbnail and the mat's image are
-- missing from the files folder.
INSERT INTO product_files (_id, product_id, _display_name, _size, mime_type, path) VALUES
  (1, 1, 'lamp.png', 139, 'image/png', 'basking-lamp.png'),
  (2, 1, 'lamp-manual.pdf', 5000, 'application/pdf', 'lamp-manual.pdf'),
  (3, 1, 'lamp-thumbnail.png', 40, 'image/png', 'lamp-thumbnail.png'),
  (4, 3, 'heat-mat.png', 2048, 'image/png', 'heat-mat.png');
