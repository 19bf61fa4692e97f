package pl.elvobex.bifilar.posnet_online.paragon;

import lombok.Generated;

public class ParagonDane {

	private String nip;
	private String sp;
	private String gotowka;
	private String karta;
	private String przelew;


	private Boolean zaliczka;


	private String numer;
	private boolean szuflada;

	@Generated
	public String getNip() {
		return nip;
	}

	@Generated
	public String getSp() {
		return sp;
	}

	@Generated
	public String getGotowka() {
		return gotowka;
	}

	@Generated
	public String getKarta() {
		return karta;
	}

	@Generated
	public String getPrzelew() {
		return przelew;
	}

	@Generated
	public Boolean getZaliczka() {
		return zaliczka;
	}

	@Generated
	public String getNumer() {
		return numer;
	}

	@Generated
	public boolean isSzuflada() {
		return szuflada;
	}

	@Generated
	public void setNip(String nip) {
		this.nip = nip;
	}

	@Generated
	public void setSp(String sp) {
		this.sp = sp;
	}

	@Generated
	public void setGotowka(String gotowka) {
		this.gotowka = gotowka;
	}

	@Generated
	public void setKarta(String karta) {
		this.karta = karta;
	}

	@Generated
	public void setPrzelew(String przelew) {
		this.przelew = przelew;
	}

	@Generated
	public void setZaliczka(Boolean zaliczka) {
		this.zaliczka = zaliczka;
	}

	@Generated
	public void setNumer(String numer) {
		this.numer = numer;
	}

	@Generated
	public void setSzuflada(boolean szuflada) {
		this.szuflada = szuflada;
	}
}
