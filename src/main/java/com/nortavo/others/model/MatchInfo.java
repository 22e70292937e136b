package com.nortavo.others.model;

/**
 * One match entry of a seat (m1..m4, cm1..cm4 in Seats). It carries no fields of its own, so
 * Firebase and Gson map it from any child.
 */
public class MatchInfo {
}
