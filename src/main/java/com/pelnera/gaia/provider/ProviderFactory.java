/*
 * Maps a fully qualified provider class name to a new billing provider instance.
 */
package com.pelnera.gaia.provider;

import com.pelnera.gaia.internals.IBillingProvider;

public final class ProviderFactory {	
	public static final String PROVIDER_DUNIA = "com.pelnera.gaia.provider.DuniaProvider" ;
	public static final String PROVIDER_AIS = "com.pelnera.gaia.provider.AisProvider" ;
	public static final String PROVIDER_PLAYPHONE = "com.pelnera.gaia.provider.PlayphoneProvider" ;
	public static final String PROVIDER_GOOGLEPLAY = "com.pelnera.gaia.provider.GooglePlayProvider" ;
	
	private ProviderFactory(){
		
	}
	
	/**
	 * Names must match exactly. Any unmatched name, including an unknown one, yields a
	 * PlayphoneProvider, and a null name throws NullPointerException.
	 */
	public static IBillingProvider getProvider(String p_providerName){
		return  p_providerName.compareTo(PROVIDER_DUNIA)==0 ?	new DuniaProvider():
				p_providerName.compareTo(PROVIDER_GOOGLEPLAY)==0 ? 
				new GooglePlayProvider()	:
				p_providerName.compareTo(PROVIDER_AIS)==0 ?
				new AisProvider() : new PlayphoneProvider();
	}
}
