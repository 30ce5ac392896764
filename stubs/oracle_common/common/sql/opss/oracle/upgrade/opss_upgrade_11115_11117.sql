-- Stand-in for the upgrade script from 11.1.1.5.0 to 11.1.1.7.0.
UPDATE &1.JPS_ATTRS SET ATTRVAL = '11.1.1.7.0'
WHERE ATTRNAME = 'orclProductVersion' AND ATTRVAL = '11.1.1.5.0';
