-- Bus information database bundled as res/raw/bus_info (copied on first start by DBHelper).
-- Made-up sample network: 3 regions, 22 stops, 4 services, 1 interchange.
-- Rebuild: rm -f src/main/res/raw/bus_info && sqlite3 src/main/res/raw/bus_info < src/main/sql/bus_info.sql
-- user_version must equal @string/db_version_bus_info; db_info.db_date (epoch ms) must not be
-- earlier than @string/bus_info_db_date (read as midnight GMT+08:00).

pragma page_size = 1024;
pragma user_version = 1;

create table android_metadata (locale text);
insert into android_metadata values ('en_US');

create table db_info (db_date integer not null);
-- 2025-01-15 09:00 GMT+08:00
insert into db_info (db_date) values (1736902800000);

create table region (region_id integer primary key, title text not null);
insert into region (region_id, title) values
(1,'Bandar Cempaka'),
(2,'Lembah Permai'),
(3,'Taman Seroja');

-- Ids ending in 1 and 9 face each other across the road; 27031/27038 are paired in opp_bus_stop.
create table bus_stop (
  bus_stop_id text primary key,
  title text not null,
  road text not null,
  latitude real,
  longitude real,
  non_stop integer not null default 0,
  region_id integer references region (region_id)
);
insert into bus_stop (bus_stop_id, title, road, latitude, longitude, non_stop, region_id) values
('04009','Cempaka Int','Cempaka Ctrl',1.32050,103.81500,0,1),
('04111','Cempaka Stn','Cempaka Ave 2',1.32030,103.81900,0,1),
('04119','Opp Cempaka Stn','Cempaka Ave 2',1.32000,103.81900,0,1),
('04121','Blk 210','Cempaka Ave 2',1.32030,103.82300,0,1),
('04129','Blk 215','Cempaka Ave 2',1.32000,103.82300,0,1),
('12011','Permai Mkt','Permai Rd',1.32030,103.82750,0,2),
('12019','Opp Permai Mkt','Permai Rd',1.32000,103.82750,0,2),
('12021','Opp Permai Sec Sch','Permai Rd',1.32030,103.83200,0,2),
('12029','Permai Sec Sch','Permai Rd',1.32000,103.83200,0,2),
('12031','Permai Pk','Permai Rd',1.32030,103.83650,0,2),
('12039','Opp Permai Pk','Permai Rd',1.32000,103.83650,0,2),
('12041','Aft Jln Kenanga','Permai Rd',1.32030,103.84100,0,2),
('12049','Bef Jln Kenanga','Permai Rd',1.32000,103.84100,0,2),
('12050','Permai Flyover','Permai Rd',1.32015,103.84800,1,2),
('12111','Kenanga Gdns','Jln Kenanga',1.32450,103.84150,0,2),
('12119','Opp Kenanga Gdns','Jln Kenanga',1.32450,103.84120,0,2),
('27011','Seroja CC','Seroja St 11',1.32030,103.85500,0,3),
('27019','Opp Seroja CC','Seroja St 11',1.32000,103.85500,0,3),
('27021','Seroja Hts','Seroja St 11',1.32030,103.85950,0,3),
('27029','Opp Seroja Hts','Seroja St 11',1.32000,103.85950,0,3),
('27031','Seroja Lake','Seroja Lake Dr',1.32300,103.86300,0,3),
('27038','Opp Seroja Lake','Seroja Lake Dr',1.32330,103.86300,0,3);

create table opp_bus_stop (bus_stop_id text not null, opp_bus_stop_id text not null, primary key (bus_stop_id, opp_bus_stop_id));
insert into opp_bus_stop (bus_stop_id, opp_bus_stop_id) values ('27031','27038');

create table bus_terminal (bus_stop_id text primary key);
insert into bus_terminal (bus_stop_id) values ('04009');

-- Frequencies in minutes: "MM-MM", "MM" or "-". A loop service has one direction and a
-- loop_location "Title (bus stop id)".
create table bus_service (
  service_number text not null,
  operator text not null,
  direction text not null,
  first_bus_stop_id text,
  last_bus_stop_id text,
  loop_location text,
  freq_am_peek text,
  freq_am_off_peek text,
  freq_pm_peek text,
  freq_pm_off_peek text,
  primary key (service_number, direction)
);
insert into bus_service (service_number, operator, direction, first_bus_stop_id, last_bus_stop_id, loop_location, freq_am_peek, freq_am_off_peek, freq_pm_peek, freq_pm_off_peek) values
('10','SBST','1','04009','27031',null,'05-08','08-12','06-09','10-14'),
('10','SBST','2','27038','04009',null,'05-08','08-12','06-09','10-14'),
('21','SMRT','1','04009','12111',null,'08-12','10-15','08-12','12-15'),
('21','SMRT','2','12119','04009',null,'08-12','10-15','08-12','12-15'),
('88','TTS','1','12011','27031',null,'10-15','-','10-15','-'),
('88','TTS','2','27038','12019',null,'10-15','-','10-15','-'),
('225','GAS','1','04009','04009','Permai Mkt (12011)','12','15','12','15');

-- Only counted by DBHelper.checkBusInfoDatabase.
create table dir_bus_service (service_number text not null, direction text not null, primary key (service_number, direction));

-- distance: cumulative km from the first stop, "-" where the bus passes without stopping.
-- Timings "HHmm" or "-" (no service that day).
create table bus_route (
  service_number text not null,
  direction text not null,
  route_sequence text not null,
  bus_stop_id text not null,
  distance text not null default '-',
  weekday_first_bus_timing text not null default '-',
  weekday_last_bus_timing text not null default '-',
  sat_first_bus_timing text not null default '-',
  sat_last_bus_timing text not null default '-',
  sun_first_bus_timing text not null default '-',
  sun_last_bus_timing text not null default '-',
  primary key (service_number, direction, route_sequence)
);
create index bus_route_bus_stop_id on bus_route (bus_stop_id);
insert into bus_route (service_number, direction, route_sequence, bus_stop_id, distance, weekday_first_bus_timing, weekday_last_bus_timing, sat_first_bus_timing, sat_last_bus_timing, sun_first_bus_timing, sun_last_bus_timing) values
('10','1','1','04009','0.0','0530','2330','0530','2330','0600','2330'),
('10','1','2','04111','0.5','0531','2331','0531','2331','0601','2331'),
('10','1','3','04121','1.0','0533','2333','0533','2333','0603','2333'),
('10','1','4','12011','1.6','0534','2334','0534','2334','0604','2334'),
('10','1','5','12021','2.2','0535','2335','0535','2335','0605','2335'),
('10','1','6','12031','2.7','0537','2337','0537','2337','0607','2337'),
('10','1','7','12041','3.3','0538','2338','0538','2338','0608','2338'),
('10','1','8','27011','5.1','0543','2343','0543','2343','0613','2343'),
('10','1','9','27021','5.7','0544','2344','0544','2344','0614','2344'),
('10','1','10','27031','6.3','0546','2346','0546','2346','0616','2346'),
('10','2','1','27038','0.0','0545','2330','0545','2330','0615','2330'),
('10','2','2','27029','0.6','0547','2332','0547','2332','0617','2332'),
('10','2','3','27019','1.2','0548','2333','0548','2333','0618','2333'),
('10','2','4','12049','3.0','0552','2337','0552','2337','0622','2337'),
('10','2','5','12039','3.6','0554','2339','0554','2339','0624','2339'),
('10','2','6','12029','4.1','0555','2340','0555','2340','0625','2340'),
('10','2','7','12019','4.7','0557','2342','0557','2342','0627','2342'),
('10','2','8','04129','5.3','0558','2343','0558','2343','0628','2343'),
('10','2','9','04119','5.8','0559','2344','0559','2344','0629','2344'),
('10','2','10','04009','6.3','0601','2346','0601','2346','0631','2346'),
('21','1','1','04009','0.0','0545','2330','0545','2330','0615','2300'),
('21','1','2','04121','1.0','0548','2333','0548','2333','0618','2303'),
('21','1','3','12011','1.6','0549','2334','0549','2334','0619','2304'),
('21','1','4','12031','2.7','0552','2337','0552','2337','0622','2307'),
('21','1','5','12041','3.3','0553','2338','0553','2338','0623','2308'),
('21','1','6','12111','3.9','0555','2340','0555','2340','0625','2310'),
('21','2','1','12119','0.0','0600','2345','0600','2345','0630','2315'),
('21','2','2','12049','0.6','0601','2346','0601','2346','0631','2316'),
('21','2','3','12039','1.2','0603','2348','0603','2348','0633','2318'),
('21','2','4','12019','2.3','0606','2351','0606','2351','0636','2321'),
('21','2','5','04129','2.9','0607','2352','0607','2352','0637','2322'),
('21','2','6','04009','3.9','0610','2355','0610','2355','0640','2325'),
('88','1','1','12011','0.0','0630','2000','0630','2000','-','-'),
('88','1','2','12021','0.6','0631','2001','0631','2001','-','-'),
('88','1','3','12050','-','-','-','-','-','-','-'),
('88','1','4','27011','3.5','0639','2009','0639','2009','-','-'),
('88','1','5','27021','4.1','0640','2010','0640','2010','-','-'),
('88','1','6','27031','4.7','0642','2012','0642','2012','-','-'),
('88','2','1','27038','0.0','0645','2015','0645','2015','-','-'),
('88','2','2','27029','0.6','0647','2017','0647','2017','-','-'),
('88','2','3','27019','1.2','0648','2018','0648','2018','-','-'),
('88','2','4','12050','-','-','-','-','-','-','-'),
('88','2','5','12029','4.1','0655','2025','0655','2025','-','-'),
('88','2','6','12019','4.7','0657','2027','0657','2027','-','-'),
('225','1','1','04009','0.0','0600','2300','0600','2300','0600','2300'),
('225','1','2','04111','0.5','0601','2301','0601','2301','0601','2301'),
('225','1','3','04121','1.0','0603','2303','0603','2303','0603','2303'),
('225','1','4','12011','1.6','0604','2304','0604','2304','0604','2304'),
('225','1','5','12019','1.9','0605','2305','0605','2305','0605','2305'),
('225','1','6','04129','2.5','0606','2306','0606','2306','0606','2306'),
('225','1','7','04119','3.0','0607','2307','0607','2307','0607','2307'),
('225','1','8','04009','3.5','0609','2309','0609','2309','0609','2309');

-- Public holidays: a null year repeats every year.
create table holiday (day integer not null, month integer not null, year integer, title text);
insert into holiday (day, month, year, title) values
(1,1,null,'New Year''s Day'),
(1,5,null,'Labour Day'),
(12,6,2025,'Harvest Day');
