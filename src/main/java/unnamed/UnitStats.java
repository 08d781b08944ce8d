package unnamed;

public final class UnitStats {

    int attack;
    int armor;
    int cost;

    public UnitStats(Card card) {
        if (card.isEvenBasic()) {
            attack = EffectTypes.evenBasicAttack[card.tier];
            armor = EffectTypes.evenBasicArmor[card.tier];
        } else if (card.isOddClass()) {
            attack = EffectTypes.oddClassAttack[card.tier];
            armor = EffectTypes.oddClassArmor[card.tier];
        } else if (card.isTypeOne()) {
            attack = EffectTypes.typeOneAttack[card.tier];
            armor = EffectTypes.typeOneArmor[card.tier];
        } else {
            attack = 0;
            armor = 0;
        }

        cost = EffectTypes.costByTier[card.tier];
    }
}
