/*
 * Plain data holder for one check-in's position, bearing, distance, day and reference.
 */
package co.zallario.base.models;

public class Checkin {

	public int UserCheckin_id;
	public double Lat;
	public double Long;
	public double Bearing;
	public float Distance;
	public String CheckinDay;
	public String Reference;
	
}
