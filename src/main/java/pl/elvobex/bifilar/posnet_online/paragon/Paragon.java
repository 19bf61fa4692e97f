/*
 * Turns a list of bill lines and payment data into an ordered list of printer command frames for a
 * receipt, and hands that list to a FramesSender over either a serial port or a socket. print
 * builds the sequence in this order: transaction start, one line per item, a payment for each
 * non-zero payment kind, an optional tax number, transaction end, then document data and its end
 * marker. It can also send a separate drawer-open frame, and it closes the connection at the end.
 * dump_print builds a similar sequence with discount frames added, and only logs each command.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import pl.elvobex.bifilar.posnet_online.commands.OpenDrawer;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_DATA;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_DATA_END;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_DSCNT;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_END;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_INIT;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_LINE;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_NIP;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_PAY;
import pl.elvobex.bifilar.posnet_online.elements.BillLine;
import pl.elvobex.bifilar.posnet_online.elements.DiscountLine;
import pl.elvobex.bifilar.posnet_online.elements.IPaymentTypes;
import pl.elvobex.bifilar.posnet_online.elements.Payment;
import pl.elvobex.bifilar.posnet_online.elements.Summary;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.frame.Printable;
import pl.elvobex.bifilar.posnet_online.response.CommonResponse;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.utils.Grosze;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;
import pl.elvobex.bifilar.sdf.BufferLogger;

public class Paragon implements IResponsable, Printable {

	/**
	 * Used only when sl is null; print closes it after sending.
	 */
	private SocketManager sm = null;
	private SerialPort sl = null;
	private Error error;
	private BigDecimal suma;
	/**
	 * Holds the frames of one print run; print clears it and reuses it for the drawer-open frame.
	 */
	private List<Frame> frames;
	private List<BillLine> pozycje;
	/**
	 * Stays null until print or dump_print assigns a new CommonResponse, so calling getResponse
	 * before either one returns null.
	 */
	private IResponse response;
	private ParagonDane pd;

	/**
	 * The first two constructors each set only one of sm and sl; print picks the transport by
	 * testing sl for null.
	 */
	public Paragon(SocketManager sm, List<BillLine> pozycje, ParagonDane pd) throws Exception {
		this.sm = sm;
		this.pozycje = pozycje;
		this.frames = new ArrayList<Frame>();
		this.pd = pd;
	}

	public Paragon(SerialPort sl, List<BillLine> pozycje, ParagonDane pd) throws Exception {
		this.sl = sl;
		this.pozycje = pozycje;
		this.frames = new ArrayList<Frame>();
		this.pd = pd;
	}

	public Paragon(List<BillLine> pozycje) throws Exception {

		this.pozycje = pozycje;
		this.frames = new ArrayList<Frame>();
	}



	private void drukuj() {
		frames.add(new Frame(new TRAN_INIT()));
		suma = new BigDecimal(0);
		for (BillLine pozycja : pozycje) {
			suma.add(new BigDecimal(pozycja.getValue()));
			frames.add(new Frame(new TRAN_LINE(pozycja, pd.getZaliczka())));
		}

		frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.CASH, suma.toString(), "0",  "Got\u00f3wka"))));

		if (!pd.getNip().equals("")) {
			frames.add(new Frame(new TRAN_NIP(pd.getNip())));
		}
		frames.add(new Frame(new TRAN_END(new Summary(suma.toString(), suma.toString()))));

		IResponse response = new CommonResponse();
		if (sl != null) { // rs232
			FramesSender sender = new FramesSender(sl ,frames, response);
		} else {
			FramesSender sender = new FramesSender(sm.getSocket() ,frames, response);
		}

		sm.close();
	}

	/**
	 * Returns the response handed to the senders in the last print run, or the unsent one created
	 * by dump_print.
	 */
	@Override
	public IResponse getResponse() {
		return response;
	}

	@Override
	public void print() {
		BufferLogger.log("tran init");
		frames.add(new Frame(new TRAN_INIT()));
		suma = new BigDecimal(0);
		for (BillLine pozycja : pozycje) {
			// BigDecimal is immutable, so the sum is reassigned at each step. For example, items
			// of 10.50 and 15.00 give 25.50, which later fills both Summary arguments.
			suma = suma.add(new BigDecimal(pozycja.getValue()));
			frames.add(new Frame(new TRAN_LINE(pozycja, pd.getZaliczka())));
		}

		// Each payment string must hold a decimal number, such as "0", even when that kind is
		// unused, because the BigDecimal constructor throws on null, empty or non-numeric text.
		BigDecimal gotowka = new BigDecimal(pd.getGotowka());
		BigDecimal karta = new BigDecimal(pd.getKarta());
		BigDecimal przelew = new BigDecimal(pd.getPrzelew());

		// Payments are added in the fixed order card, cash, transfer, and only for amounts above
		// zero. For example, karta "20.00", gotowka "5.50" and przelew "0" give a card payment,
		// then a cash payment, and no transfer frame.
		if (karta.compareTo(BigDecimal.ZERO) > 0) {
			BufferLogger.log("tran pay card");
			frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.CARD, Grosze.przelicz(karta), "0", "Karta"))));
		}
		if (gotowka.compareTo(BigDecimal.ZERO) > 0) {
			BufferLogger.log("tran pay cash");
			frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.CASH, Grosze.przelicz(gotowka), "0", "Got\u00f3wka"))));
		}
		if (przelew.compareTo(BigDecimal.ZERO) > 0) {
			BufferLogger.log("tran transfer");
			frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.TRANSFER, Grosze.przelicz(przelew), "0", "Przelew"))));
		}

		BufferLogger.log("tran nip");
		// The tax number frame is added only for a non-empty nip; a null nip throws here.
		if (!pd.getNip().equals("")) {
			frames.add(new Frame(new TRAN_NIP(pd.getNip())));
		}

		BufferLogger.log("tran end");
		frames.add(new Frame(new TRAN_END(new Summary(suma.toString(), suma.toString()))));
		BufferLogger.log("tran data");
		// Carries the receipt number from numer after the transaction end.
		frames.add(new Frame(new TRAN_DATA(pd.getNumer(), "0")));
		BufferLogger.log("tran data end");
		frames.add(new Frame(new TRAN_DATA_END()));

		// A new response for each run, shared by every FramesSender created below.
		response = new CommonResponse();

		for (Frame frame : frames) {
			BufferLogger.log(frame.getCommand().toString());
		}

		// Whenever a port was given, the serial path is used and sm is never touched.
		if (sl != null) { // rs232
			FramesSender sender = new FramesSender(sl ,frames, response);

			// With szuflada set, the receipt frames are dropped from the list, and a second sender
			// gets only the drawer-open command over the same port.
			if (pd.isSzuflada()) {
				frames.clear();
				frames.add(new Frame(new OpenDrawer()));
				sender = new FramesSender(sl ,frames, response);
			}

			try {
				// A failure to close is only printed, so print still returns normally.
				sl.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		} else {
			// sm must be non-null here, or getSocket throws a NullPointerException.
			FramesSender sender = new FramesSender(sm.getSocket() ,frames, response);

			if (pd.isSzuflada()) {
				frames.clear();
				frames.add(new Frame(new OpenDrawer()));
				sender = new FramesSender(sm.getSocket() ,frames, response);
			}

			sm.close();
		}
	}

	/**
	 * Builds the receipt frames like print, but without a transfer payment or document data, and
	 * adds discount frames. It only logs each command and never uses sm or sl.
	 */
	@Override
	public void dump_print() {
		BufferLogger.log("tran init");
		frames.add(new Frame(new TRAN_INIT()));
		suma = new BigDecimal(0);
		for (BillLine pozycja : pozycje) {
			suma = suma.add(new BigDecimal(pozycja.getValue()));
			frames.add(new Frame(new TRAN_LINE(pozycja, pd.getZaliczka())));
			// compareTo yields 1 only for a discount above zero; a positive discount frame follows
			// its own item line.
			if (new BigDecimal(pozycja.getDiscount_val()).compareTo(BigDecimal.ZERO) == 1) {
				// discount
				DiscountLine dscl = null;
				try {
					dscl = new DiscountLine(pozycja.getVat(), pozycja.getName(),
											pozycja.getValueOrg(), pozycja.getDiscount_val(),
											pozycja.getDiscount_name());
					frames.add(new Frame(new TRAN_DSCNT(dscl)));
				} catch (Exception e) {
					BufferLogger.log("tran discount. b\u0142\u0105d . " + e.getMessage());
				}
			}
		}

		BigDecimal gotowka = new BigDecimal(pd.getGotowka());
		BigDecimal karta = new BigDecimal(pd.getKarta());

		if (karta.compareTo(BigDecimal.ZERO) > 0) {
			BufferLogger.log("tran pay card");
			frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.CARD, Grosze.przelicz(karta), "0", "Karta"))));
		}
		if (gotowka.compareTo(BigDecimal.ZERO) > 0) {
			BufferLogger.log("tran pay cash");
			frames.add(new Frame(new TRAN_PAY(new Payment(IPaymentTypes.CASH, Grosze.przelicz(gotowka), "0", "Got\u00f3wka"))));
		}

		BufferLogger.log("tran nip");
		// Unlike in print, this frame is added even when nip is empty.
		frames.add(new Frame(new TRAN_NIP(pd.getNip())));

		BufferLogger.log("tran end");
		frames.add(new Frame(new TRAN_END(new Summary(suma.toString(), suma.toString()))));

		response = new CommonResponse();

		for (Frame frame : frames) {
			BufferLogger.log(frame.getCommand().toString());
		}
	}

}
