package com.zendavel.vwcp.ds;

/**
 * CHAP settings of one iSCSI datastore, keyed by the datastore name. The flags are 0 (off) or 1
 * (on); names and secrets are kept as given, even when their flag is off.
 */
public class ChapModel
{
	private String _dsName;
	private int _chap;
	private String _chapName;
	private String _chapSecret;
	private int _mutualChap;
	private String _mutualChapName;
	private String _mutualChapSecret;

	public ChapModel(String dsName, int chap, String chapName, String chapSecret, int mutualChap, String mutualChapName, String mutualChapSecret)
	{
		_dsName = dsName;
		_chap = chap;
		_chapName = chapName;
		_chapSecret = chapSecret;
		_mutualChap = mutualChap;
		_mutualChapName = mutualChapName;
		_mutualChapSecret = mutualChapSecret;
	}

	public String getDsName()
	{
		return _dsName;
	}

	public int getChap()
	{
		return _chap;
	}

	public String getChapName()
	{
		return _chapName;
	}

	public String getChapSecret()
	{
		return _chapSecret;
	}

	public int getMutualChap()
	{
		return _mutualChap;
	}

	public String getMutualChapName()
	{
		return _mutualChapName;
	}

	public String getMutualChapSecret()
	{
		return _mutualChapSecret;
	}
}
