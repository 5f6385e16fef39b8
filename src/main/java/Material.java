// The type of the fonts handed to ModelData.decodeModels.
public class Material {
}
