/*
 * Carries a tag, label, signal, session parameters and app status together in public mutable
 * fields, with no behavior of its own.
 */
package com.brinodex.polarh10ecganalysis.MessagesEventBus;

import com.zalletia.BioSignal;
import com.zalletia.SessionParameters;
import com.brinodex.polarh10ecganalysis.AppStatus;

public class MessageToFragmentECGPreferences {
    public String tag;
    public String label;
    public BioSignal signal;
    public SessionParameters sessionParameters;
    public AppStatus status;

}
