// Entity whose model is looked up from a definition and a slot.
final class Resolver extends Entity {

   public int depthIndex;
   public int slot;

	public final Model getModel(int check) {
		if (check != 8) {
			throw new NullPointerException();
		}
		return NpcDefinition2.getDefinition(this.depthIndex).getIcon(this.slot);
	}

   
}
