package io.mongock.professional.runner.common.changelogs.state;

import java.util.ArrayList;
import java.util.List;

// The change units' calls, in order; tests clear it first
public final class StateChangeUnitCalls {

  public static final List<String> CALLS = new ArrayList<>();

  private StateChangeUnitCalls() {
  }
}
