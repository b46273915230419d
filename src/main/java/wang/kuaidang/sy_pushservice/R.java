package wang.kuaidang.sy_pushservice;

public final class R {
    private R() {}

	public static final class raw {
		public static final int push = 0x7f0a0001;
		private raw() {}
	}
}
