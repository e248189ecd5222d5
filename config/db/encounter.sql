-- The encounter table that soo.XdsSooDbResolver and XdsSooPRIDbResolver read (PostgreSQL or MariaDB).
-- encounter: the encounter ID as "id^^^assigning authority"; pri, inpat, soo: '1' when set;
-- discts: the discharge time stamp as text.
CREATE TABLE IF NOT EXISTS encounter (
  encounter VARCHAR(255) NOT NULL PRIMARY KEY,
  pri CHAR(1),
  discts VARCHAR(32),
  inpat CHAR(1),
  soo CHAR(1)
);
