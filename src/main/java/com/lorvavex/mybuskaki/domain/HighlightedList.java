/*
 * Plain holder for label and value string lists plus one highlighted index.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.List;

public class HighlightedList
{
  public List<String> labels;
  public List<String> values;
  public int highlightedIndex;
}
